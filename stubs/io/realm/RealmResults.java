/*
 * Stand-in for the Realm runtime (not served by any registry), written from the project's callers.
 * The rows a query found, as they were when it ran. remove and clear delete the rows from the Realm.
 */
package io.realm;

import java.util.AbstractList;
import java.util.List;

public class RealmResults<E extends RealmObject> extends AbstractList<E> {
    private final Realm realm;
    private final Class<E> clazz;
    private final List<Long> rows;

    RealmResults(Realm realm, Class<E> clazz, List<Long> rows) {
        this.realm = realm;
        this.clazz = clazz;
        this.rows = rows;
    }

    @Override
    public E get(int location) {
        return realm.get(clazz, rows.get(location));
    }

    @Override
    public int size() {
        return rows.size();
    }

    /** Deletes the row; the object returned is no longer valid. */
    @Override
    public E remove(int location) {
        E removed = get(location);
        realm.getTable(clazz).removeRow(rows.remove(location));
        return removed;
    }

    /** A query over these rows only. */
    public RealmQuery<E> where() {
        return new RealmQuery<E>(realm, clazz, rows);
    }
}
