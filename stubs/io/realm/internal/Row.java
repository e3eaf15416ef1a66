/*
 * Stand-in for the Realm runtime (not served by any registry), written from the project's callers.
 * One row of a table, by index.
 */
package io.realm.internal;

import java.util.Date;

public class Row {
    private final Table table;
    private final long index;

    Row(Table table, long index) {
        this.table = table;
        this.index = index;
    }

    public Table getTable() {
        return table;
    }

    public long getIndex() {
        return index;
    }

    public boolean isAttached() {
        return table.isAttached(index);
    }

    public long getLong(long column) {
        return (Long) table.getValue(column, index);
    }

    public void setLong(long column, long value) {
        table.setValue(column, index, value);
    }

    public boolean getBoolean(long column) {
        return (Boolean) table.getValue(column, index);
    }

    public void setBoolean(long column, boolean value) {
        table.setValue(column, index, value);
    }

    public String getString(long column) {
        return (String) table.getValue(column, index);
    }

    public void setString(long column, String value) {
        table.setValue(column, index, value);
    }

    public double getDouble(long column) {
        return (Double) table.getValue(column, index);
    }

    public void setDouble(long column, double value) {
        table.setValue(column, index, value);
    }

    public float getFloat(long column) {
        return (Float) table.getValue(column, index);
    }

    public void setFloat(long column, float value) {
        table.setValue(column, index, value);
    }

    public Date getDate(long column) {
        return new Date(getLong(column));
    }

    public void setDate(long column, Date value) {
        setLong(column, value.getTime());
    }

    public long getLink(long column) {
        return getLong(column);
    }

    public void setLink(long column, long targetRow) {
        setLong(column, targetRow);
    }

    public void nullifyLink(long column) {
        setLong(column, -1);
    }

    /** True when the link is unset or its target row was deleted. */
    public boolean isNullLink(long column) {
        return !table.getLinkTarget(column).isAttached(getLink(column));
    }
}
