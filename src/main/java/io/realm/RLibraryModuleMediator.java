/*
 * Sends each Realm operation for the six model classes (RCoupon, RUUID, RBeacon, RLocation,
 * RTrigger, RTag) to the matching generated proxy class. Every method except getModelClasses and
 * copyOrUpdate first calls checkClass. It then compares the requested class with each model class
 * in the same fixed order and forwards the call to that proxy's static method or constructor. A
 * class that matches none of them ends in the exception from getMissingProxyClassException. Adding
 * a model means adding a branch to every method and an entry to MODEL_CLASSES.
 */
package io.realm;

import android.util.JsonReader;

import com.welbezo.db.model.RBeacon;
import com.welbezo.db.model.RCoupon;
import com.welbezo.db.model.RLocation;
import com.welbezo.db.model.RTag;
import com.welbezo.db.model.RTrigger;
import com.welbezo.db.model.RUUID;

import io.realm.annotations.RealmModule;
import io.realm.internal.ImplicitTransaction;
import io.realm.internal.RealmObjectProxy;
import io.realm.internal.RealmProxyMediator;
import io.realm.internal.Table;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Mediator to expose the correct proxy classes implemented for the module classes.
 */
@RealmModule
class RLibraryModuleMediator extends RealmProxyMediator {

    /**
     * The list is built once when the class loads and wrapped as unmodifiable, so getModelClasses
     * hands every caller the same read-only list in this registration order.
     */
    private static final List<Class<? extends RealmObject>> MODEL_CLASSES;
    static {
        List<Class<? extends RealmObject>> modelClasses = new ArrayList<Class<? extends RealmObject>>();
        modelClasses.add(RCoupon.class);
        modelClasses.add(RUUID.class);
        modelClasses.add(RBeacon.class);
        modelClasses.add(RLocation.class);
        modelClasses.add(RTrigger.class);
        modelClasses.add(RTag.class);
        MODEL_CLASSES = Collections.unmodifiableList(modelClasses);
    }

    @Override
    public Table createTable(Class<? extends RealmObject> clazz, ImplicitTransaction transaction) {
        // checkClass runs before any branch, so its checks on the argument happen before the proxy
        // lookup.
        checkClass(clazz);

        // Matching uses equals on the exact class, not instanceof, so a subclass of a model class
        // matches no branch.
        if (clazz.equals(RCoupon.class)) {
            return RCouponRealmProxy.initTable(transaction);
        } else if (clazz.equals(RUUID.class)) {
            return RUUIDRealmProxy.initTable(transaction);
        } else if (clazz.equals(RBeacon.class)) {
            return RBeaconRealmProxy.initTable(transaction);
        } else if (clazz.equals(RLocation.class)) {
            return RLocationRealmProxy.initTable(transaction);
        } else if (clazz.equals(RTrigger.class)) {
            return RTriggerRealmProxy.initTable(transaction);
        } else if (clazz.equals(RTag.class)) {
            return RTagRealmProxy.initTable(transaction);
        }
        // This line is reached only when the class is none of the six models, and the method then
        // throws instead of returning a table.
        throw getMissingProxyClassException(clazz);
    }

    @Override
    public void validateTable(Class<? extends RealmObject> clazz, ImplicitTransaction transaction) {
        // The branches mirror createTable, but each proxy's validateTable returns nothing, so an
        // unknown class throws from the else branch.
        checkClass(clazz);

        if (clazz.equals(RCoupon.class)) {
            RCouponRealmProxy.validateTable(transaction);
        } else if (clazz.equals(RUUID.class)) {
            RUUIDRealmProxy.validateTable(transaction);
        } else if (clazz.equals(RBeacon.class)) {
            RBeaconRealmProxy.validateTable(transaction);
        } else if (clazz.equals(RLocation.class)) {
            RLocationRealmProxy.validateTable(transaction);
        } else if (clazz.equals(RTrigger.class)) {
            RTriggerRealmProxy.validateTable(transaction);
        } else if (clazz.equals(RTag.class)) {
            RTagRealmProxy.validateTable(transaction);
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    @Override
    public List<String> getFieldNames(Class<? extends RealmObject> clazz) {
        // Each proxy returns its own list of field names, and the mediator passes it on unchanged.
        checkClass(clazz);

        if (clazz.equals(RCoupon.class)) {
            return RCouponRealmProxy.getFieldNames();
        } else if (clazz.equals(RUUID.class)) {
            return RUUIDRealmProxy.getFieldNames();
        } else if (clazz.equals(RBeacon.class)) {
            return RBeaconRealmProxy.getFieldNames();
        } else if (clazz.equals(RLocation.class)) {
            return RLocationRealmProxy.getFieldNames();
        } else if (clazz.equals(RTrigger.class)) {
            return RTriggerRealmProxy.getFieldNames();
        } else if (clazz.equals(RTag.class)) {
            return RTagRealmProxy.getFieldNames();
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    @Override
    public String getTableName(Class<? extends RealmObject> clazz) {
        // The name returned is the one the proxy defines for its table, so it may differ from the
        // Java class name.
        checkClass(clazz);

        if (clazz.equals(RCoupon.class)) {
            return RCouponRealmProxy.getTableName();
        } else if (clazz.equals(RUUID.class)) {
            return RUUIDRealmProxy.getTableName();
        } else if (clazz.equals(RBeacon.class)) {
            return RBeaconRealmProxy.getTableName();
        } else if (clazz.equals(RLocation.class)) {
            return RLocationRealmProxy.getTableName();
        } else if (clazz.equals(RTrigger.class)) {
            return RTriggerRealmProxy.getTableName();
        } else if (clazz.equals(RTag.class)) {
            return RTagRealmProxy.getTableName();
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    @Override
    public <E extends RealmObject> E newInstance(Class<E> clazz) {
        // The new proxy instance is made with the no-argument constructor of the generated
        // subclass, and clazz.cast converts it to the requested type.
        checkClass(clazz);

        // clazz.cast checks the type at runtime and cannot fail here, because each proxy built in
        // a branch matches the class that branch tested.
        if (clazz.equals(RCoupon.class)) {
            return clazz.cast(new RCouponRealmProxy());
        } else if (clazz.equals(RUUID.class)) {
            return clazz.cast(new RUUIDRealmProxy());
        } else if (clazz.equals(RBeacon.class)) {
            return clazz.cast(new RBeaconRealmProxy());
        } else if (clazz.equals(RLocation.class)) {
            return clazz.cast(new RLocationRealmProxy());
        } else if (clazz.equals(RTrigger.class)) {
            return clazz.cast(new RTriggerRealmProxy());
        } else if (clazz.equals(RTag.class)) {
            return clazz.cast(new RTagRealmProxy());
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    @Override
    public List<Class<? extends RealmObject>> getModelClasses() {
        // No checkClass call is needed here because no class argument is involved.
        return MODEL_CLASSES;
    }

    @Override
    public Map<String, Long> getColumnIndices(Class<? extends RealmObject> clazz) {
        // The returned map links field names to column indices as defined by each proxy.
        checkClass(clazz);

        if (clazz.equals(RCoupon.class)) {
            return RCouponRealmProxy.getColumnIndices();
        } else if (clazz.equals(RUUID.class)) {
            return RUUIDRealmProxy.getColumnIndices();
        } else if (clazz.equals(RBeacon.class)) {
            return RBeaconRealmProxy.getColumnIndices();
        } else if (clazz.equals(RLocation.class)) {
            return RLocationRealmProxy.getColumnIndices();
        } else if (clazz.equals(RTrigger.class)) {
            return RTriggerRealmProxy.getColumnIndices();
        } else if (clazz.equals(RTag.class)) {
            return RTagRealmProxy.getColumnIndices();
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    @Override
    public <E extends RealmObject> E copyOrUpdate(Realm realm, E obj, boolean update, Map<RealmObject, RealmObjectProxy> cache) {
        // This cast is correct because obj is either
        // generated by RealmProxy or the original type extending directly from RealmObject
        @SuppressWarnings("unchecked") Class<E> clazz = (obj instanceof RealmObjectProxy) ? (Class<E>) obj.getClass().getSuperclass() : (Class<E>) obj.getClass();

        // The class comes from the object itself and not from a caller argument, which is why this
        // method has no checkClass call.
        if (clazz.equals(RCoupon.class)) {
            // The object is narrowed to the model type for the proxy, and the result is cast back
            // to E. The update flag and cache go to the proxy unchanged.
            return clazz.cast(RCouponRealmProxy.copyOrUpdate(realm, (RCoupon) obj, update, cache));
        } else if (clazz.equals(RUUID.class)) {
            return clazz.cast(RUUIDRealmProxy.copyOrUpdate(realm, (RUUID) obj, update, cache));
        } else if (clazz.equals(RBeacon.class)) {
            return clazz.cast(RBeaconRealmProxy.copyOrUpdate(realm, (RBeacon) obj, update, cache));
        } else if (clazz.equals(RLocation.class)) {
            return clazz.cast(RLocationRealmProxy.copyOrUpdate(realm, (RLocation) obj, update, cache));
        } else if (clazz.equals(RTrigger.class)) {
            return clazz.cast(RTriggerRealmProxy.copyOrUpdate(realm, (RTrigger) obj, update, cache));
        } else if (clazz.equals(RTag.class)) {
            return clazz.cast(RTagRealmProxy.copyOrUpdate(realm, (RTag) obj, update, cache));
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    @Override
    public <E extends RealmObject> E createOrUpdateUsingJsonObject(Class<E> clazz, Realm realm, JSONObject json, boolean update)
        throws JSONException {
        // The same dispatch order applies, and a JSONException thrown by a proxy passes out of
        // this method unchanged.
        checkClass(clazz);

        if (clazz.equals(RCoupon.class)) {
            return clazz.cast(RCouponRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(RUUID.class)) {
            return clazz.cast(RUUIDRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(RBeacon.class)) {
            return clazz.cast(RBeaconRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(RLocation.class)) {
            return clazz.cast(RLocationRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(RTrigger.class)) {
            return clazz.cast(RTriggerRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(RTag.class)) {
            return clazz.cast(RTagRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    @Override
    public <E extends RealmObject> E createUsingJsonStream(Class<E> clazz, Realm realm, JsonReader reader)
        throws IOException{
        // The reader goes straight to the matching proxy, which reads from it. An IOException from
        // the stream passes out of this method unchanged.
        checkClass(clazz);

        if (clazz.equals(RCoupon.class)) {
            return clazz.cast(RCouponRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(RUUID.class)) {
            return clazz.cast(RUUIDRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(RBeacon.class)) {
            return clazz.cast(RBeaconRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(RLocation.class)) {
            return clazz.cast(RLocationRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(RTrigger.class)) {
            return clazz.cast(RTriggerRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(RTag.class)) {
            return clazz.cast(RTagRealmProxy.createUsingJsonStream(realm, reader));
        } else {
            // An unknown class throws before the reader is used, so the stream stays where it was.
            throw getMissingProxyClassException(clazz);
        }
    }
}
