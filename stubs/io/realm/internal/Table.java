/*
 * Stand-in for the Realm runtime (not served by any registry), written from the project's callers.
 * A table keeps its columns (name, type, link target, search index), its primary-key column and
 * its rows as arrays of cells. A deleted row stays in place as null, so row indexes and the links
 * that hold them keep their meaning; a link to it reads as null.
 */
package io.realm.internal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Table {
    /** What getPrimaryKey returns for a table without one (-1 already means "no such column"). */
    public static final long NO_PRIMARY_KEY = -2;

    private final ImplicitTransaction store;
    private final String name;
    private final List<String> names = new ArrayList<String>();
    private final List<ColumnType> types = new ArrayList<ColumnType>();
    private final Map<Long, Table> linkTargets = new HashMap<Long, Table>();
    private final Set<Long> searchIndexes = new HashSet<Long>();
    private final List<Object[]> rows = new ArrayList<Object[]>();
    private long primaryKey = NO_PRIMARY_KEY;

    Table(ImplicitTransaction store, String name) {
        this.store = store;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public long addColumn(ColumnType type, String name) {
        names.add(name);
        types.add(type);
        return names.size() - 1;
    }

    public long addColumnLink(ColumnType type, String name, Table target) {
        long column = addColumn(type, name);
        linkTargets.put(column, target);
        return column;
    }

    public void addSearchIndex(long column) {
        searchIndexes.add(column);
    }

    public boolean hasSearchIndex(long column) {
        return searchIndexes.contains(column);
    }

    /** An empty name removes the primary key. */
    public void setPrimaryKey(String name) {
        long column = name.isEmpty() ? NO_PRIMARY_KEY : getColumnIndex(name);
        if (column == -1) {
            throw new IllegalArgumentException("No column '" + name + "' in " + this.name);
        }
        primaryKey = column;
    }

    public long getPrimaryKey() {
        return primaryKey;
    }

    /** -1 when there is no such column. */
    public long getColumnIndex(String name) {
        return names.indexOf(name);
    }

    public long getColumnCount() {
        return names.size();
    }

    public String getColumnName(long column) {
        return names.get((int) column);
    }

    public ColumnType getColumnType(long column) {
        return types.get((int) column);
    }

    public Table getLinkTarget(long column) {
        return linkTargets.get(column);
    }

    public boolean hasSameSchema(Table other) {
        return names.equals(other.names) && types.equals(other.types);
    }

    /** The first live row holding value in column, or -1. */
    public long findFirstLong(long column, long value) {
        for (int row = 0; row < rows.size(); row++) {
            if (rows.get(row) != null && rows.get(row)[(int) column].equals(value)) {
                return row;
            }
        }
        return -1;
    }

    public Row getUncheckedRow(long row) {
        return new Row(this, row);
    }

    /** The number of row indexes handed out, deleted rows included. */
    public long size() {
        return rows.size();
    }

    public boolean isAttached(long row) {
        return row >= 0 && row < rows.size() && rows.get((int) row) != null;
    }

    /** A new row holds 0, false, "", the epoch for a date, and no link. */
    public long addEmptyRow() {
        store.checkWriting();
        Object[] cells = new Object[names.size()];
        for (int column = 0; column < cells.length; column++) {
            cells[column] = defaultValue(types.get(column));
        }
        rows.add(cells);
        return rows.size() - 1;
    }

    private static Object defaultValue(ColumnType type) {
        switch (type) {
            case BOOLEAN: return false;
            case STRING: return "";
            case DOUBLE: return 0d;
            case FLOAT: return 0f;
            case LINK: return -1L;
            default: return 0L;
        }
    }

    List<Object[]> copyRows() {
        List<Object[]> copy = new ArrayList<Object[]>();
        for (Object[] cells : rows) {
            copy.add(cells == null ? null : cells.clone());
        }
        return copy;
    }

    void restoreRows(List<Object[]> copy) {
        rows.clear();
        rows.addAll(copy);
    }

    public void removeRow(long row) {
        cells(row);
        store.checkWriting();
        // The slot stays as null, unlike Realm, where removing a row changes the indexes of other
        // rows in the table.
        rows.set((int) row, null);
    }

    /** Integers, dates (as milliseconds) and links are held as Long. */
    public Object getValue(long column, long row) {
        return cells(row)[(int) column];
    }

    void setValue(long column, long row, Object value) {
        store.checkWriting();
        cells(row)[(int) column] = value;
    }

    private Object[] cells(long row) {
        if (!isAttached(row)) {
            throw new IllegalStateException("Row " + row + " of " + name + " was deleted");
        }
        return rows.get((int) row);
    }
}
