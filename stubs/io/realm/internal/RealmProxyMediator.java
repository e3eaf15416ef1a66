/*
 * Stand-in for the Realm runtime (not served by any registry), written from the project's callers.
 * A module's generated mediator extends this to reach the proxies of its model classes.
 */
package io.realm.internal;

import android.util.JsonReader;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.exceptions.RealmException;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class RealmProxyMediator {
    public abstract Table createTable(Class<? extends RealmObject> clazz, ImplicitTransaction transaction);

    public abstract void validateTable(Class<? extends RealmObject> clazz, ImplicitTransaction transaction);

    public abstract List<String> getFieldNames(Class<? extends RealmObject> clazz);

    public abstract String getTableName(Class<? extends RealmObject> clazz);

    public abstract <E extends RealmObject> E newInstance(Class<E> clazz);

    public abstract List<Class<? extends RealmObject>> getModelClasses();

    public abstract Map<String, Long> getColumnIndices(Class<? extends RealmObject> clazz);

    public abstract <E extends RealmObject> E copyOrUpdate(Realm realm, E object, boolean update, Map<RealmObject, RealmObjectProxy> cache);

    public abstract <E extends RealmObject> E createOrUpdateUsingJsonObject(Class<E> clazz, Realm realm, JSONObject json, boolean update)
        throws JSONException;

    public abstract <E extends RealmObject> E createUsingJsonStream(Class<E> clazz, Realm realm, JsonReader reader)
        throws IOException;

    protected static void checkClass(Class<? extends RealmObject> clazz) {
        if (clazz == null) {
            throw new NullPointerException("A class extending RealmObject must be provided");
        }
    }

    protected static RealmException getMissingProxyClassException(Class<? extends RealmObject> clazz) {
        return new RealmException(clazz + " is not part of the schema for this Realm.");
    }
}
