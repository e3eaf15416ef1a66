/*
 * Stand-in for the Realm runtime (not served by any registry), written from the project's callers.
 * The in-memory store of one Realm path: its tables by name, and whether a write is open, with the
 * rows as they stood when it began, for a cancel.
 */
package io.realm.internal;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ImplicitTransaction {
    private final String path;
    private final Map<String, Table> tables = new HashMap<String, Table>();
    private boolean writing;
    private final Map<Table, List<Object[]>> rowsAtBegin = new HashMap<Table, List<Object[]>>();

    public ImplicitTransaction(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public boolean hasTable(String name) {
        return tables.containsKey(name);
    }

    /** Creates the table, with no columns, when it is absent. */
    public Table getTable(String name) {
        Table table = tables.get(name);
        if (table == null) {
            table = new Table(this, name);
            tables.put(name, table);
        }
        return table;
    }

    /** As in Realm, a second begin while a write is open is refused. */
    public void beginWrite() {
        if (writing) {
            throw new IllegalStateException("Nested transactions are not allowed. Use commitTransaction() after each beginTransaction().");
        }
        writing = true;
        for (Table table : tables.values()) {
            rowsAtBegin.put(table, table.copyRows());
        }
    }

    public void commitWrite() {
        writing = false;
        rowsAtBegin.clear();
    }

    /** Puts every table's rows back as they stood at the begin. */
    public void cancelWrite() {
        checkWriting();
        for (Map.Entry<Table, List<Object[]>> entry : rowsAtBegin.entrySet()) {
            entry.getKey().restoreRows(entry.getValue());
        }
        commitWrite();
    }

    public boolean isWriting() {
        return writing;
    }

    void checkWriting() {
        if (!writing) {
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
        }
    }
}
