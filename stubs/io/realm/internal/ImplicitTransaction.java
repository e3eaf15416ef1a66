/*
 * Stand-in for the Realm runtime (not served by any registry), written from the project's callers.
 * The in-memory store of one Realm path: its tables by name, and whether a write is open.
 */
package io.realm.internal;

import java.util.HashMap;
import java.util.Map;

public class ImplicitTransaction {
    private final String path;
    private final Map<String, Table> tables = new HashMap<String, Table>();
    private boolean writing;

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

    /** A second begin while a write is open is tolerated: no caller cancels a failed one. */
    public void setWriting(boolean writing) {
        this.writing = writing;
    }

    void checkWriting() {
        if (!writing) {
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
        }
    }
}
