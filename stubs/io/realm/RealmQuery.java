/*
 * Stand-in for the Realm runtime (not served by any registry), written from the project's callers.
 * Conditions join with AND; or() starts another AND-list of the current group, and a group
 * (beginGroup .. endGroup) counts as one condition of the group around it. A field may be a
 * dotted path through link columns ("beacon.major"); a row whose link is unset matches nothing on
 * it. A field the table does not have, or of another type, is refused.
 */
package io.realm;

import io.realm.internal.ColumnType;
import io.realm.internal.Row;
import io.realm.internal.Table;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.Deque;
import java.util.List;
import java.util.function.Predicate;

public class RealmQuery<E extends RealmObject> {
    private final Realm realm;
    private final Class<E> clazz;
    private final Table table;
    private final List<Long> rows;
    /** Each open group is a list of AND-lists, any of which may match. */
    private final Deque<List<List<Predicate<Row>>>> groups = new ArrayDeque<List<List<Predicate<Row>>>>();

    /** rows null means the whole table. */
    RealmQuery(Realm realm, Class<E> clazz, List<Long> rows) {
        this.realm = realm;
        this.clazz = clazz;
        this.table = realm.getTable(clazz);
        this.rows = rows;
        beginGroup();
    }

    public RealmQuery<E> equalTo(String field, int value) {
        return equalTo(field, (long) value);
    }

    public RealmQuery<E> equalTo(String field, long value) {
        return add(field, ColumnType.INTEGER, v -> v.equals(value));
    }

    public RealmQuery<E> equalTo(String field, String value) {
        return add(field, ColumnType.STRING, v -> v != null && v.equals(value));
    }

    public RealmQuery<E> equalTo(String field, boolean value) {
        return add(field, ColumnType.BOOLEAN, v -> v.equals(value));
    }

    public RealmQuery<E> lessThan(String field, Date value) {
        return add(field, ColumnType.DATE, v -> (Long) v < value.getTime());
    }

    public RealmQuery<E> beginGroup() {
        List<List<Predicate<Row>>> group = new ArrayList<List<Predicate<Row>>>();
        group.add(new ArrayList<Predicate<Row>>());
        groups.push(group);
        return this;
    }

    public RealmQuery<E> or() {
        groups.peek().add(new ArrayList<Predicate<Row>>());
        return this;
    }

    public RealmQuery<E> endGroup() {
        List<List<Predicate<Row>>> group = groups.pop();
        return add(row -> matches(group, row));
    }

    public RealmResults<E> findAll() {
        if (groups.size() != 1) {
            throw new IllegalStateException("beginGroup and endGroup do not pair up");
        }
        List<Long> found = new ArrayList<Long>();
        for (long index = 0; index < (rows == null ? table.size() : rows.size()); index++) {
            long row = rows == null ? index : rows.get((int) index);
            if (table.isAttached(row) && matches(groups.peek(), table.getUncheckedRow(row))) {
                found.add(row);
            }
        }
        return new RealmResults<E>(realm, clazz, found);
    }

    /** null when nothing matches. */
    public E findFirst() {
        RealmResults<E> found = findAll();
        return found.isEmpty() ? null : found.get(0);
    }

    private static boolean matches(List<List<Predicate<Row>>> group, Row row) {
        for (List<Predicate<Row>> all : group) {
            boolean allMatch = true;
            for (Predicate<Row> condition : all) {
                allMatch = allMatch && condition.test(row);
            }
            if (allMatch) {
                return true;
            }
        }
        return false;
    }

    private RealmQuery<E> add(Predicate<Row> condition) {
        List<List<Predicate<Row>>> group = groups.peek();
        group.get(group.size() - 1).add(condition);
        return this;
    }

    /** Resolves the path to its columns now, so an unknown field fails at once. */
    private RealmQuery<E> add(String field, ColumnType type, Predicate<Object> test) {
        String[] names = field.split("\\.");
        long[] columns = new long[names.length];
        Table current = table;
        for (int i = 0; i < names.length; i++) {
            columns[i] = current.getColumnIndex(names[i]);
            ColumnType expected = i < names.length - 1 ? ColumnType.LINK : type;
            if (columns[i] == -1 || current.getColumnType(columns[i]) != expected) {
                throw new IllegalArgumentException("Field '" + field + "' of type " + expected + " does not exist in " + current.getName());
            }
            current = current.getLinkTarget(columns[i]);
        }
        return add(row -> {
            for (int i = 0; i < columns.length - 1; i++) {
                if (row.isNullLink(columns[i])) {
                    return false;
                }
                row = row.getTable().getLinkTarget(columns[i]).getUncheckedRow(row.getLink(columns[i]));
            }
            return test.test(row.getTable().getValue(columns[columns.length - 1], row.getIndex()));
        });
    }
}
