/*
 * Maps RTrigger properties onto one row of the Realm table "class_RTrigger", reading and writing
 * each property straight through the row instead of Java fields. initTable creates the ten-column
 * table, with a link column into "class_RBeacon". validateTable checks the schema of an existing
 * table and fills the static column positions and name map. Every accessor depends on those
 * positions, so validation has to run before any proxy reads or writes. Objects come into a Realm
 * from a JSONObject, a streaming JsonReader, or a standalone RTrigger through copyOrUpdate, copy
 * and update, and the cache map lets nested beacons be reused. equals and hashCode compare row
 * identity, not property values.
 */
package io.realm;

import android.util.JsonReader;
import android.util.JsonToken;

import com.welbezo.db.model.RBeacon;
import com.welbezo.db.model.RTrigger;

import io.realm.exceptions.RealmMigrationNeededException;
import io.realm.internal.ColumnType;
import io.realm.internal.ImplicitTransaction;
import io.realm.internal.RealmObjectProxy;
import io.realm.internal.Table;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RTriggerRealmProxy extends RTrigger implements RealmObjectProxy {

    /**
     * Column positions shared by every proxy instance and written only by validateTable. As static
     * longs they start at 0, so before validation each accessor would address column 0.
     */
    private static long INDEX_ID;
    private static long INDEX_COUPONID;
    private static long INDEX_TRIGGERENTITYTEXT;
    private static long INDEX_TRIGGERENTITY;
    private static long INDEX_TRIGGERTYPE;
    private static long INDEX_TRIGGERTYPETEXT;
    private static long INDEX_BEACON;
    private static long INDEX_TAG;
    private static long INDEX_TAGID;
    private static long INDEX_TRIGGERVALUE;
    /**
     * Keeps the same order as the columns that initTable adds. validateTable walks this list to
     * require that each name exists in the table, and the list is wrapped as unmodifiable so
     * callers cannot change it.
     */
    private static final List<String> FIELD_NAMES;
    static {
        List<String> fieldNames = new ArrayList<String>();
        fieldNames.add("id");
        fieldNames.add("couponId");
        fieldNames.add("triggerEntityText");
        fieldNames.add("triggerEntity");
        fieldNames.add("triggerType");
        fieldNames.add("triggerTypeText");
        fieldNames.add("beacon");
        fieldNames.add("tag");
        fieldNames.add("tagId");
        fieldNames.add("triggerValue");
        FIELD_NAMES = Collections.unmodifiableList(fieldNames);
    }

    /**
     * Name-to-position map that validateTable rebuilds on each call. It stays null until the first
     * validation, so getColumnIndices returns null before then.
     */
    private static Map<String, Long> columnIndices;

    /**
     * Ids are stored in a 64-bit integer column and narrowed by the cast, so a stored value
     * outside int range would come back wrapped.
     */
    @Override
    public int getId() {
        realm.checkIfValid();
        return (int) row.getLong(INDEX_ID);
    }

    @Override
    public void setId(int value) {
        realm.checkIfValid();
        row.setLong(INDEX_ID, value);
    }

    /**
     * couponId is the only integer property kept as a full long, with no narrowing on read.
     */
    @Override
    public long getCouponId() {
        realm.checkIfValid();
        return (long) row.getLong(INDEX_COUPONID);
    }

    @Override
    public void setCouponId(long value) {
        realm.checkIfValid();
        row.setLong(INDEX_COUPONID, value);
    }

    /**
     * The JSON and copy paths never write null here: they store "" in place of a null value.
     */
    @Override
    public String getTriggerEntityText() {
        realm.checkIfValid();
        return (java.lang.String) row.getString(INDEX_TRIGGERENTITYTEXT);
    }

    @Override
    public void setTriggerEntityText(String value) {
        realm.checkIfValid();
        row.setString(INDEX_TRIGGERENTITYTEXT, value);
    }

    @Override
    public int getTriggerEntity() {
        realm.checkIfValid();
        return (int) row.getLong(INDEX_TRIGGERENTITY);
    }

    @Override
    public void setTriggerEntity(int value) {
        realm.checkIfValid();
        row.setLong(INDEX_TRIGGERENTITY, value);
    }

    @Override
    public int getTriggerType() {
        realm.checkIfValid();
        return (int) row.getLong(INDEX_TRIGGERTYPE);
    }

    @Override
    public void setTriggerType(int value) {
        realm.checkIfValid();
        row.setLong(INDEX_TRIGGERTYPE, value);
    }

    @Override
    public String getTriggerTypeText() {
        realm.checkIfValid();
        return (java.lang.String) row.getString(INDEX_TRIGGERTYPETEXT);
    }

    @Override
    public void setTriggerTypeText(String value) {
        realm.checkIfValid();
        row.setString(INDEX_TRIGGERTYPETEXT, value);
    }

    /**
     * An empty link column gives null. Otherwise the stored target row index is resolved to an
     * RBeacon through realm.get.
     */
    @Override
    public RBeacon getBeacon() {
        return row.isNullLink(INDEX_BEACON) ? null : realm.get(RBeacon.class, row.getLink(INDEX_BEACON));
    }

    /**
     * Null clears the link. Otherwise only the row index of value is stored, so value must already
     * be backed by a row in the RBeacon table, which is why copy and update first pass beacons
     * through the cache or through copyOrUpdate.
     */
    @Override
    public void setBeacon(RBeacon value) {
        if (value == null) {
            row.nullifyLink(INDEX_BEACON);
            return;
        }
        row.setLink(INDEX_BEACON, value.row.getIndex());
    }

    @Override
    public String getTag() {
        realm.checkIfValid();
        return (java.lang.String) row.getString(INDEX_TAG);
    }

    @Override
    public void setTag(String value) {
        realm.checkIfValid();
        row.setString(INDEX_TAG, value);
    }

    @Override
    public int getTagId() {
        realm.checkIfValid();
        return (int) row.getLong(INDEX_TAGID);
    }

    @Override
    public void setTagId(int value) {
        realm.checkIfValid();
        row.setLong(INDEX_TAGID, value);
    }

    @Override
    public int getTriggerValue() {
        realm.checkIfValid();
        return (int) row.getLong(INDEX_TRIGGERVALUE);
    }

    @Override
    public void setTriggerValue(int value) {
        realm.checkIfValid();
        row.setLong(INDEX_TRIGGERVALUE, value);
    }

    /**
     * Creates the table only when it is absent and returns an existing table untouched. Checking
     * an existing table is left to validateTable.
     */
    public static Table initTable(ImplicitTransaction transaction) {
        if (!transaction.hasTable("class_RTrigger")) {
            Table table = transaction.getTable("class_RTrigger");
            table.addColumn(ColumnType.INTEGER, "id");
            table.addColumn(ColumnType.INTEGER, "couponId");
            table.addColumn(ColumnType.STRING, "triggerEntityText");
            table.addColumn(ColumnType.INTEGER, "triggerEntity");
            table.addColumn(ColumnType.INTEGER, "triggerType");
            table.addColumn(ColumnType.STRING, "triggerTypeText");
            // The link column needs its target table to exist, so the RBeacon table is created
            // first when missing.
            if (!transaction.hasTable("class_RBeacon")) {
                RBeaconRealmProxy.initTable(transaction);
            }
            table.addColumnLink(ColumnType.LINK, "beacon", transaction.getTable("class_RBeacon"));
            table.addColumn(ColumnType.STRING, "tag");
            table.addColumn(ColumnType.INTEGER, "tagId");
            table.addColumn(ColumnType.INTEGER, "triggerValue");
            // validateTable later requires both the search index and the primary key on "id", so a
            // table built here passes those checks.
            table.addSearchIndex(table.getColumnIndex("id"));
            table.setPrimaryKey("id");
            return table;
        }
        return transaction.getTable("class_RTrigger");
    }

    /**
     * Throws RealmMigrationNeededException at the first mismatch. Because the column positions and
     * the name map are assigned before the type checks, a failure on a type check still leaves
     * them filled.
     */
    public static void validateTable(ImplicitTransaction transaction) {
        if (!transaction.hasTable("class_RTrigger")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "The RTrigger class is missing from the schema for this Realm.");
        }
        Table table = transaction.getTable("class_RTrigger");
        // The count must be exactly 10. A table with all ten expected columns plus one extra
        // column still fails here.
        if (table.getColumnCount() != 10) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Field count does not match - expected 10 but was " + table.getColumnCount());
        }
        // Reads the names and types of columns 0 to 9. Indexing this way only works because the
        // count check above passed.
        Map<String, ColumnType> columnTypes = new HashMap<String, ColumnType>();
        for (long i = 0; i < 10; i++) {
            columnTypes.put(table.getColumnName(i), table.getColumnType(i));
        }

        // A fresh map per call, so running validation again replaces the positions from an earlier
        // table.
        columnIndices = new HashMap<String, Long>();
        for (String fieldName : getFieldNames()) {
            long index = table.getColumnIndex(fieldName);
            if (index == -1) {
                throw new RealmMigrationNeededException(transaction.getPath(), "Field '" + fieldName + "' not found for type RTrigger");
            }
            columnIndices.put(fieldName, index);
        }

        // Later reads and writes go by these positions, not by column names, so a reordered table
        // still maps each property correctly.
        INDEX_ID = table.getColumnIndex("id");
        INDEX_COUPONID = table.getColumnIndex("couponId");
        INDEX_TRIGGERENTITYTEXT = table.getColumnIndex("triggerEntityText");
        INDEX_TRIGGERENTITY = table.getColumnIndex("triggerEntity");
        INDEX_TRIGGERTYPE = table.getColumnIndex("triggerType");
        INDEX_TRIGGERTYPETEXT = table.getColumnIndex("triggerTypeText");
        INDEX_BEACON = table.getColumnIndex("beacon");
        INDEX_TAG = table.getColumnIndex("tag");
        INDEX_TAGID = table.getColumnIndex("tagId");
        INDEX_TRIGGERVALUE = table.getColumnIndex("triggerValue");

        if (!columnTypes.containsKey("id")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'id'");
        }
        if (columnTypes.get("id") != ColumnType.INTEGER) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'int' for field 'id'");
        }
        // The primary key must be the "id" column itself. An integer "id" column is not enough
        // when the key sits on another column.
        if (table.getPrimaryKey() != table.getColumnIndex("id")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Primary key not defined for field 'id'");
        }
        if (!table.hasSearchIndex(table.getColumnIndex("id"))) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Index not defined for field 'id'");
        }
        if (!columnTypes.containsKey("couponId")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'couponId'");
        }
        if (columnTypes.get("couponId") != ColumnType.INTEGER) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'long' for field 'couponId'");
        }
        if (!columnTypes.containsKey("triggerEntityText")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'triggerEntityText'");
        }
        if (columnTypes.get("triggerEntityText") != ColumnType.STRING) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'String' for field 'triggerEntityText'");
        }
        if (!columnTypes.containsKey("triggerEntity")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'triggerEntity'");
        }
        if (columnTypes.get("triggerEntity") != ColumnType.INTEGER) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'int' for field 'triggerEntity'");
        }
        if (!columnTypes.containsKey("triggerType")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'triggerType'");
        }
        if (columnTypes.get("triggerType") != ColumnType.INTEGER) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'int' for field 'triggerType'");
        }
        if (!columnTypes.containsKey("triggerTypeText")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'triggerTypeText'");
        }
        if (columnTypes.get("triggerTypeText") != ColumnType.STRING) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'String' for field 'triggerTypeText'");
        }
        if (!columnTypes.containsKey("beacon")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'beacon'");
        }
        if (columnTypes.get("beacon") != ColumnType.LINK) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'RBeacon' for field 'beacon'");
        }
        // The link column's target must exist as a table before its schema can be compared below.
        if (!transaction.hasTable("class_RBeacon")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing class 'class_RBeacon' for field 'beacon'");
        }
        Table table_2 = transaction.getTable("class_RBeacon");
        // The link target is compared by schema, not only by name, against the RBeacon table.
        if (!table.getLinkTarget(INDEX_BEACON).hasSameSchema(table_2)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid RealmObject for field 'beacon': '" + table.getLinkTarget(INDEX_BEACON).getName() + "' expected - was '" + table_2.getName() + "'");
        }
        if (!columnTypes.containsKey("tag")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'tag'");
        }
        if (columnTypes.get("tag") != ColumnType.STRING) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'String' for field 'tag'");
        }
        if (!columnTypes.containsKey("tagId")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'tagId'");
        }
        if (columnTypes.get("tagId") != ColumnType.INTEGER) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'int' for field 'tagId'");
        }
        if (!columnTypes.containsKey("triggerValue")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'triggerValue'");
        }
        if (columnTypes.get("triggerValue") != ColumnType.INTEGER) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'int' for field 'triggerValue'");
        }
    }

    public static String getTableName() {
        return "class_RTrigger";
    }

    public static List<String> getFieldNames() {
        return FIELD_NAMES;
    }

    public static Map<String, Long> getColumnIndices() {
        return columnIndices;
    }

    /**
     * With update set and a non-null "id", the id is looked up in the primary key column. A hit
     * wraps the existing row in a new proxy, while a miss, a null id or update false adds a new
     * row. JSONObject.isNull is also true for absent keys, so missing numeric fields stay as they
     * were. String fields use has() first: an explicit null becomes "" and an absent key is left
     * alone. For example, {"id":5,"tag":null} with update on and row 5 present sets tag to "" and
     * keeps every other column.
     */
    public static RTrigger createOrUpdateUsingJsonObject(Realm realm, JSONObject json, boolean update)
        throws JSONException {
        RTrigger obj = null;
        if (update) {
            Table table = realm.getTable(RTrigger.class);
            long pkColumnIndex = table.getPrimaryKey();
            if (!json.isNull("id")) {
                long rowIndex = table.findFirstLong(pkColumnIndex, json.getLong("id"));
                if (rowIndex != -1L) {
                    obj = new RTriggerRealmProxy();
                    obj.realm = realm;
                    obj.row = table.getUncheckedRow(rowIndex);
                }
            }
        }
        if (obj == null) {
            // The new row is created without a key value. The id is written by the next step from
            // the JSON.
            obj = realm.createObject(RTrigger.class);
        }
        if (!json.isNull("id")) {
            // getInt throws JSONException when the value cannot be read as a number, which stops
            // the import partway with earlier columns already written.
            obj.setId((int) json.getInt("id"));
        }
        if (!json.isNull("couponId")) {
            obj.setCouponId((long) json.getLong("couponId"));
        }
        // An explicit JSON null is stored as "", so these string columns never receive null from
        // this path.
        if (json.has("triggerEntityText")) {
            if (json.isNull("triggerEntityText")) {
                obj.setTriggerEntityText("");
            } else {
                obj.setTriggerEntityText((String) json.getString("triggerEntityText"));
            }
        }
        if (!json.isNull("triggerEntity")) {
            obj.setTriggerEntity((int) json.getInt("triggerEntity"));
        }
        if (!json.isNull("triggerType")) {
            obj.setTriggerType((int) json.getInt("triggerType"));
        }
        if (json.has("triggerTypeText")) {
            if (json.isNull("triggerTypeText")) {
                obj.setTriggerTypeText("");
            } else {
                obj.setTriggerTypeText((String) json.getString("triggerTypeText"));
            }
        }
        // The nested object is created or updated recursively with the same update flag, and the
        // result is linked here.
        if (!json.isNull("beacon")) {
            RBeacon beaconObj = RBeaconRealmProxy.createOrUpdateUsingJsonObject(realm, json.getJSONObject("beacon"), update);
            obj.setBeacon(beaconObj);
        }
        if (json.has("tag")) {
            if (json.isNull("tag")) {
                obj.setTag("");
            } else {
                obj.setTag((String) json.getString("tag"));
            }
        }
        if (!json.isNull("tagId")) {
            obj.setTagId((int) json.getInt("tagId"));
        }
        if (!json.isNull("triggerValue")) {
            obj.setTriggerValue((int) json.getInt("triggerValue"));
        }
        return obj;
    }

    /**
     * Always adds a new row, with no primary key lookup. Properties may come in any order. The
     * reader must be positioned at the start of an object and is left just past its end. A null
     * numeric value leaves the column at its default, and a null string is stored as "".
     */
    public static RTrigger createUsingJsonStream(Realm realm, JsonReader reader)
        throws IOException {
        RTrigger obj = realm.createObject(RTrigger.class);
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("id")) {
                // Checks for a JSON null before reading, because nextInt on a null token throws
                // rather than returning a value.
                if (reader.peek() != JsonToken.NULL) {
                    obj.setId((int) reader.nextInt());
                } else {
                    reader.skipValue();
                }
            } else if (name.equals("couponId")) {
                if (reader.peek() != JsonToken.NULL) {
                    obj.setCouponId((long) reader.nextLong());
                } else {
                    reader.skipValue();
                }
            } else if (name.equals("triggerEntityText")) {
                if (reader.peek() != JsonToken.NULL) {
                    obj.setTriggerEntityText((String) reader.nextString());
                } else {
                    // The null token still has to be consumed, or the next nextName call would
                    // find a value where it expects a name.
                    reader.skipValue();
                    obj.setTriggerEntityText("");
                }
            } else if (name.equals("triggerEntity")) {
                if (reader.peek() != JsonToken.NULL) {
                    obj.setTriggerEntity((int) reader.nextInt());
                } else {
                    reader.skipValue();
                }
            } else if (name.equals("triggerType")) {
                if (reader.peek() != JsonToken.NULL) {
                    obj.setTriggerType((int) reader.nextInt());
                } else {
                    reader.skipValue();
                }
            } else if (name.equals("triggerTypeText")) {
                if (reader.peek() != JsonToken.NULL) {
                    obj.setTriggerTypeText((String) reader.nextString());
                } else {
                    reader.skipValue();
                    obj.setTriggerTypeText("");
                }
            } else if (name.equals("beacon")) {
                if (reader.peek() != JsonToken.NULL) {
                    // The nested RBeacon call consumes the whole beacon object from the same
                    // reader before the loop moves on to the next name.
                    RBeacon beaconObj = RBeaconRealmProxy.createUsingJsonStream(realm, reader);
                    obj.setBeacon(beaconObj);
                } else {
                    reader.skipValue();
                }
            } else if (name.equals("tag")) {
                if (reader.peek() != JsonToken.NULL) {
                    obj.setTag((String) reader.nextString());
                } else {
                    reader.skipValue();
                    obj.setTag("");
                }
            } else if (name.equals("tagId")) {
                if (reader.peek() != JsonToken.NULL) {
                    obj.setTagId((int) reader.nextInt());
                } else {
                    reader.skipValue();
                }
            } else if (name.equals("triggerValue")) {
                if (reader.peek() != JsonToken.NULL) {
                    obj.setTriggerValue((int) reader.nextInt());
                } else {
                    reader.skipValue();
                }
            } else {
                // Unknown names are skipped together with their values, so extra JSON properties
                // do not break parsing.
                reader.skipValue();
            }
        }
        reader.endObject();
        return obj;
    }

    /**
     * An object already held by a Realm with the same path is returned as it is, with nothing
     * copied. With update set, the id is looked up: a hit wraps the existing row and overwrites it
     * through update, and a miss falls back to copy. canUpdate is kept apart from update so that
     * copy still receives the caller's flag for nested beacons.
     */
    public static RTrigger copyOrUpdate(Realm realm, RTrigger object, boolean update, Map<RealmObject,RealmObjectProxy> cache) {
        if (object.realm != null && object.realm.getPath().equals(realm.getPath())) {
            return object;
        }
        RTrigger realmObject = null;
        boolean canUpdate = update;
        if (canUpdate) {
            Table table = realm.getTable(RTrigger.class);
            long pkColumnIndex = table.getPrimaryKey();
            long rowIndex = table.findFirstLong(pkColumnIndex, object.getId());
            if (rowIndex != -1L) {
                realmObject = new RTriggerRealmProxy();
                realmObject.realm = realm;
                realmObject.row = table.getUncheckedRow(rowIndex);
                // Recording the pair lets a later reference to the same source object resolve to
                // this row instead of creating another.
                cache.put(object, (RealmObjectProxy) realmObject);
            } else {
                canUpdate = false;
            }
        }
        if (canUpdate) {
            return update(realm, realmObject, object, cache);
        } else {
            return copy(realm, object, update, cache);
        }
    }

    /**
     * Creates the row with newObject's id as its key value and records it in the cache before
     * copying any children. Null strings are stored as "". A null beacon leaves the link empty. A
     * beacon already in the cache is reused; any other beacon goes through copyOrUpdate with the
     * caller's update flag.
     */
    public static RTrigger copy(Realm realm, RTrigger newObject, boolean update, Map<RealmObject,RealmObjectProxy> cache) {
        RTrigger realmObject = realm.createObject(RTrigger.class, newObject.getId());
        cache.put(newObject, (RealmObjectProxy) realmObject);
        realmObject.setId(newObject.getId());
        realmObject.setCouponId(newObject.getCouponId());
        realmObject.setTriggerEntityText(newObject.getTriggerEntityText() != null ? newObject.getTriggerEntityText() : "");
        realmObject.setTriggerEntity(newObject.getTriggerEntity());
        realmObject.setTriggerType(newObject.getTriggerType());
        realmObject.setTriggerTypeText(newObject.getTriggerTypeText() != null ? newObject.getTriggerTypeText() : "");
        RBeacon beaconObj = newObject.getBeacon();
        if (beaconObj != null) {
            RBeacon cachebeacon = (RBeacon) cache.get(beaconObj);
            if (cachebeacon != null) {
                realmObject.setBeacon(cachebeacon);
            } else {
                realmObject.setBeacon(RBeaconRealmProxy.copyOrUpdate(realm, beaconObj, update, cache));
            }
        }
        realmObject.setTag(newObject.getTag() != null ? newObject.getTag() : "");
        realmObject.setTagId(newObject.getTagId());
        realmObject.setTriggerValue(newObject.getTriggerValue());
        return realmObject;
    }

    /**
     * Overwrites every column except id, which already matches because the row was found by it.
     * Unlike copy, a null beacon here clears the existing link. Beacons that are not cached are
     * copied with update forced true, so a beacon with a matching key is overwritten, not added
     * again.
     */
    static RTrigger update(Realm realm, RTrigger realmObject, RTrigger newObject, Map<RealmObject, RealmObjectProxy> cache) {
        realmObject.setCouponId(newObject.getCouponId());
        realmObject.setTriggerEntityText(newObject.getTriggerEntityText() != null ? newObject.getTriggerEntityText() : "");
        realmObject.setTriggerEntity(newObject.getTriggerEntity());
        realmObject.setTriggerType(newObject.getTriggerType());
        realmObject.setTriggerTypeText(newObject.getTriggerTypeText() != null ? newObject.getTriggerTypeText() : "");
        RBeacon beaconObj = newObject.getBeacon();
        if (beaconObj != null) {
            RBeacon cachebeacon = (RBeacon) cache.get(beaconObj);
            if (cachebeacon != null) {
                realmObject.setBeacon(cachebeacon);
            } else {
                realmObject.setBeacon(RBeaconRealmProxy.copyOrUpdate(realm, beaconObj, true, cache));
            }
        } else {
            realmObject.setBeacon(null);
        }
        realmObject.setTag(newObject.getTag() != null ? newObject.getTag() : "");
        realmObject.setTagId(newObject.getTagId());
        realmObject.setTriggerValue(newObject.getTriggerValue());
        return realmObject;
    }

    @Override
    public String toString() {
        // An invalid object is reported without reading any column, because the accessors call
        // checkIfValid and would otherwise throw.
        if (!isValid()) {
            return "Invalid object";
        }
        StringBuilder stringBuilder = new StringBuilder("RTrigger = [");
        stringBuilder.append("{id:");
        stringBuilder.append(getId());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{couponId:");
        stringBuilder.append(getCouponId());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{triggerEntityText:");
        stringBuilder.append(getTriggerEntityText());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{triggerEntity:");
        stringBuilder.append(getTriggerEntity());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{triggerType:");
        stringBuilder.append(getTriggerType());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{triggerTypeText:");
        stringBuilder.append(getTriggerTypeText());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{beacon:");
        // Only whether a beacon is linked is shown, not its contents, which keeps the output to
        // this one row.
        stringBuilder.append(getBeacon() != null ? "RBeacon" : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{tag:");
        stringBuilder.append(getTag());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{tagId:");
        stringBuilder.append(getTagId());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{triggerValue:");
        stringBuilder.append(getTriggerValue());
        stringBuilder.append("}");
        stringBuilder.append("]");
        return stringBuilder.toString();
    }

    /**
     * Hashes the realm path, table name and row index, matching what equals compares. The row
     * index is folded into 32 bits by XOR-ing its high half into its low half. For index 7 the
     * high half is 0, so 7 is added after result is multiplied by 31.
     */
    @Override
    public int hashCode() {
        String realmName = realm.getPath();
        String tableName = row.getTable().getName();
        long rowIndex = row.getIndex();

        int result = 17;
        result = 31 * result + ((realmName != null) ? realmName.hashCode() : 0);
        result = 31 * result + ((tableName != null) ? tableName.hashCode() : 0);
        result = 31 * result + (int) (rowIndex ^ (rowIndex >>> 32));
        return result;
    }

    /**
     * Two proxies are equal when they share a class, realm path, table name and row index, even if
     * they are separate instances wrapping the same row. Property values are never compared.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        RTriggerRealmProxy aRTrigger = (RTriggerRealmProxy)o;

        String path = realm.getPath();
        String otherPath = aRTrigger.realm.getPath();
        // Null-aware comparison: two null paths count as equal, while null against a non-null path
        // does not.
        if (path != null ? !path.equals(otherPath) : otherPath != null) return false;

        String tableName = row.getTable().getName();
        String otherTableName = aRTrigger.row.getTable().getName();
        if (tableName != null ? !tableName.equals(otherTableName) : otherTableName != null) return false;

        if (row.getIndex() != aRTrigger.row.getIndex()) return false;

        return true;
    }

}
