/*
 * Stand-in for the Realm runtime (not served by any registry), written from the project's callers.
 * Every Realm opened on one path shares that path's in-memory store (an ImplicitTransaction); the
 * module's mediator and the generated proxies do the copying, this class the rows.
 */
package io.realm;

import io.realm.exceptions.RealmException;
import io.realm.internal.ImplicitTransaction;
import io.realm.internal.RealmObjectProxy;
import io.realm.internal.RealmProxyMediator;
import io.realm.internal.Table;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Realm {
    private static final Map<String, ImplicitTransaction> STORES = new HashMap<String, ImplicitTransaction>();

    private final RealmConfiguration configuration;
    private final RealmProxyMediator mediator;
    private final ImplicitTransaction transaction;

    private Realm(RealmConfiguration configuration) {
        this.configuration = configuration;
        mediator = configuration.getMediator();
        synchronized (STORES) {
            ImplicitTransaction store = STORES.get(configuration.getPath());
            if (store == null) {
                store = new ImplicitTransaction(configuration.getPath());
                STORES.put(configuration.getPath(), store);
            }
            transaction = store;
        }
    }

    /**
     * Creates each model's table when it is absent, then validates them all, which also sets the
     * proxies' column indexes.
     */
    public static Realm getInstance(RealmConfiguration configuration) {
        Realm realm = new Realm(configuration);
        for (Class<? extends RealmObject> clazz : realm.mediator.getModelClasses()) {
            realm.mediator.createTable(clazz, realm.transaction);
        }
        for (Class<? extends RealmObject> clazz : realm.mediator.getModelClasses()) {
            realm.mediator.validateTable(clazz, realm.transaction);
        }
        return realm;
    }

    public String getPath() {
        return configuration.getPath();
    }

    public void beginTransaction() {
        transaction.beginWrite();
    }

    public void commitTransaction() {
        transaction.commitWrite();
    }

    /** Drops every change made since beginTransaction. */
    public void cancelTransaction() {
        transaction.cancelWrite();
    }

    public boolean isInTransaction() {
        return transaction.isWriting();
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<E>(this, clazz, null);
    }

    /** A copy with a primary key already stored is refused (RealmException). */
    public <E extends RealmObject> E copyToRealm(E object) {
        return mediator.copyOrUpdate(this, object, false, new HashMap<RealmObject, RealmObjectProxy>());
    }

    /** The row with the object's primary key is overwritten; without one, a row is added. */
    public <E extends RealmObject> E copyToRealmOrUpdate(E object) {
        return mediator.copyOrUpdate(this, object, true, new HashMap<RealmObject, RealmObjectProxy>());
    }

    public <E extends RealmObject> List<E> copyToRealmOrUpdate(Iterable<E> objects) {
        List<E> managed = new ArrayList<E>();
        for (E object : objects) {
            managed.add(copyToRealmOrUpdate(object));
        }
        return managed;
    }

    /** Nothing closes a Realm here, so an instance stays valid. */
    void checkIfValid() {
    }

    <E extends RealmObject> E createObject(Class<E> clazz) {
        // Package-private here, where Realm's createObject is public, so only io.realm classes
        // such as the mediators and proxies can call it.
        return get(clazz, getTable(clazz).addEmptyRow());
    }

    /** The models' primary keys are integers. */
    <E extends RealmObject> E createObject(Class<E> clazz, Object primaryKey) {
        Table table = getTable(clazz);
        long key = ((Number) primaryKey).longValue();
        if (table.findFirstLong(table.getPrimaryKey(), key) != -1) {
            throw new RealmException("Primary key constraint broken. Value already exists: " + primaryKey);
        }
        E object = createObject(clazz);
        object.row.setLong(table.getPrimaryKey(), key);
        return object;
    }

    <E extends RealmObject> E get(Class<E> clazz, long rowIndex) {
        E object = mediator.newInstance(clazz);
        object.realm = this;
        object.row = getTable(clazz).getUncheckedRow(rowIndex);
        return object;
    }

    Table getTable(Class<? extends RealmObject> clazz) {
        return transaction.getTable(mediator.getTableName(clazz));
    }
}
