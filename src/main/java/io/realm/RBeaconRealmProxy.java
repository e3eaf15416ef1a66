/*
 * Maps RBeacon objects onto rows of a Realm table that has an integer primary key "id", a string
 * "uuid" and integer "major" and "minor" columns. initTable builds the table in a new file, and
 * validateTable checks an existing one. validateTable must run before any accessor, because it
 * alone sets the static column positions the accessors read. The JSON readers and copyOrUpdate
 * each find a row by id or create one, then push every value through the setters, which write
 * straight to the row. Equality and hashing follow where the row lives, not what it holds.
 */
package io.realm;

import android.util.JsonReader;
import android.util.JsonToken;

import com.welbezo.db.model.RBeacon;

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

/**
 * Backs an RBeacon with a row of the "class_RBeacon" table, which RTrigger's "beacon" column
 * links to. Every accessor reads or writes that row directly.
 */
public class RBeaconRealmProxy extends RBeacon implements RealmObjectProxy {

    /**
     * Column positions shared by every proxy of this class. Each stays 0 until validateTable looks
     * it up by name, so an accessor used before validation would address the first column.
     */
    private static long INDEX_ID;
    private static long INDEX_UUID;
    private static long INDEX_MAJOR;
    private static long INDEX_MINOR;
    /**
     * Same names, in the same order, as the columns initTable adds; validateTable walks this list
     * to resolve each one to a position.
     */
    private static final List<String> FIELD_NAMES;
    static {
        List<String> fieldNames = new ArrayList<String>();
        fieldNames.add("id");
        fieldNames.add("uuid");
        fieldNames.add("major");
        fieldNames.add("minor");
        FIELD_NAMES = Collections.unmodifiableList(fieldNames);
    }

    /**
     * Name-to-position map built by validateTable; getColumnIndices returns null until the first
     * validation has run.
     */
    private static Map<String, Long> columnIndices;

    /**
     * The stored long is narrowed to int, which keeps its low 32 bits: a stored 4294967301 would
     * read back as 5.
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

    @Override
    public String getUuid() {
        realm.checkIfValid();
        return (java.lang.String) row.getString(INDEX_UUID);
    }

    /**
     * The JSON and copy paths in this class pass "" rather than null to this setter.
     */
    @Override
    public void setUuid(String value) {
        realm.checkIfValid();
        row.setString(INDEX_UUID, value);
    }

    @Override
    public int getMajor() {
        realm.checkIfValid();
        return (int) row.getLong(INDEX_MAJOR);
    }

    @Override
    public void setMajor(int value) {
        realm.checkIfValid();
        row.setLong(INDEX_MAJOR, value);
    }

    @Override
    public int getMinor() {
        realm.checkIfValid();
        return (int) row.getLong(INDEX_MINOR);
    }

    @Override
    public void setMinor(int value) {
        realm.checkIfValid();
        row.setLong(INDEX_MINOR, value);
    }

    /**
     * Creates the table only when it is absent, and returns the existing one otherwise. The column
     * order here must match FIELD_NAMES.
     */
    public static Table initTable(ImplicitTransaction transaction) {
        // When the table is absent, getTable yields a new one that still needs its columns.
        // Otherwise the existing table is returned as it is, and validateTable is what checks its
        // shape.
        if (!transaction.hasTable("class_RBeacon")) {
            Table table = transaction.getTable("class_RBeacon");
            table.addColumn(ColumnType.INTEGER, "id");
            table.addColumn(ColumnType.STRING, "uuid");
            table.addColumn(ColumnType.INTEGER, "major");
            table.addColumn(ColumnType.INTEGER, "minor");
            // The search index on "id" is added before the primary key is set; validateTable later
            // requires both.
            table.addSearchIndex(table.getColumnIndex("id"));
            table.setPrimaryKey("id");
            return table;
        }
        return transaction.getTable("class_RBeacon");
    }

    /**
     * Fails with RealmMigrationNeededException on the first mismatch: a missing table, a column
     * count other than 4, a missing field, a wrong type, or a wrong key or index. On success it
     * fills columnIndices and the INDEX_ fields.
     */
    public static void validateTable(ImplicitTransaction transaction) {
        if (!transaction.hasTable("class_RBeacon")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "The RBeacon class is missing from the schema for this Realm.");
        }
        Table table = transaction.getTable("class_RBeacon");
        // Checking the count first means the loop below, which reads positions 0 to 3, covers
        // every column the table has.
        if (table.getColumnCount() != 4) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Field count does not match - expected 4 but was " + table.getColumnCount());
        }
        Map<String, ColumnType> columnTypes = new HashMap<String, ColumnType>();
        // Types are keyed by stored column name, so the checks further down do not depend on
        // column order.
        for (long i = 0; i < 4; i++) {
            columnTypes.put(table.getColumnName(i), table.getColumnType(i));
        }

        columnIndices = new HashMap<String, Long>();
        for (String fieldName : getFieldNames()) {
            long index = table.getColumnIndex(fieldName);
            // getColumnIndex reports a name the table lacks as -1.
            if (index == -1) {
                throw new RealmMigrationNeededException(transaction.getPath(), "Field '" + fieldName + "' not found for type RBeacon");
            }
            columnIndices.put(fieldName, index);
        }

        // These are assigned before the type checks below, so a type mismatch still throws after
        // the positions have been updated.
        INDEX_ID = table.getColumnIndex("id");
        INDEX_UUID = table.getColumnIndex("uuid");
        INDEX_MAJOR = table.getColumnIndex("major");
        INDEX_MINOR = table.getColumnIndex("minor");

        if (!columnTypes.containsKey("id")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'id'");
        }
        if (columnTypes.get("id") != ColumnType.INTEGER) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'int' for field 'id'");
        }
        // The table's primary key must be exactly the column named "id"; a table keyed on another
        // column, or on none, fails here.
        if (table.getPrimaryKey() != table.getColumnIndex("id")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Primary key not defined for field 'id'");
        }
        if (!table.hasSearchIndex(table.getColumnIndex("id"))) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Index not defined for field 'id'");
        }
        if (!columnTypes.containsKey("uuid")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'uuid'");
        }
        if (columnTypes.get("uuid") != ColumnType.STRING) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'String' for field 'uuid'");
        }
        if (!columnTypes.containsKey("major")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'major'");
        }
        if (columnTypes.get("major") != ColumnType.INTEGER) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'int' for field 'major'");
        }
        if (!columnTypes.containsKey("minor")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'minor'");
        }
        if (columnTypes.get("minor") != ColumnType.INTEGER) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'int' for field 'minor'");
        }
    }

    /**
     * Same name that initTable and validateTable use.
     */
    public static String getTableName() {
        return "class_RBeacon";
    }

    public static List<String> getFieldNames() {
        return FIELD_NAMES;
    }

    public static Map<String, Long> getColumnIndices() {
        return columnIndices;
    }

    /**
     * With update set and a non-null "id" matching an existing row, that row is overwritten.
     * Otherwise a new row is created. Absent or null values leave their column as it is, except
     * that a null string is stored as "".
     */
    public static RBeacon createOrUpdateUsingJsonObject(Realm realm, JSONObject json, boolean update)
        throws JSONException {
        RBeacon obj = null;
        if (update) {
            Table table = realm.getTable(RBeacon.class);
            long pkColumnIndex = table.getPrimaryKey();
            // org.json's isNull is true both for a missing "id" and for a JSON null, so either
            // case skips the lookup and a new row is created.
            if (!json.isNull("id")) {
                // The lookup reads the id as a long, while setId below narrows it to int.
                long rowIndex = table.findFirstLong(pkColumnIndex, json.getLong("id"));
                if (rowIndex != -1L) {
                    obj = new RBeaconRealmProxy();
                    obj.realm = realm;
                    // The proxy points at the found row, so every setter below writes into it.
                    obj.row = table.getUncheckedRow(rowIndex);
                }
            }
        }
        if (obj == null) {
            obj = realm.createObject(RBeacon.class);
        }
        // On a matched row this writes the same key back; on a new row it sets the key the row was
        // created without. For example, {"id":3,"uuid":null} with update set and a row 3 present
        // keeps id 3, stores "" in uuid, and leaves major and minor unchanged.
        if (!json.isNull("id")) {
            obj.setId((int) json.getInt("id"));
        }
        // has() is tested first, so a missing "uuid" leaves the column alone while an explicit
        // null stores "".
        if (json.has("uuid")) {
            if (json.isNull("uuid")) {
                obj.setUuid("");
            } else {
                obj.setUuid((String) json.getString("uuid"));
            }
        }
        if (!json.isNull("major")) {
            obj.setMajor((int) json.getInt("major"));
        }
        if (!json.isNull("minor")) {
            obj.setMinor((int) json.getInt("minor"));
        }
        return obj;
    }

    /**
     * Always creates a new row and never looks up an existing id. Keys it does not recognise are
     * skipped.
     */
    public static RBeacon createUsingJsonStream(Realm realm, JsonReader reader)
        throws IOException {
        RBeacon obj = realm.createObject(RBeacon.class);
        // The reader must sit at the opening brace of an object; endObject below consumes the
        // matching close.
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("id")) {
                if (reader.peek() != JsonToken.NULL) {
                    obj.setId((int) reader.nextInt());
                } else {
                    // skipValue consumes the null so that the next nextName call sees the
                    // following key; the id column keeps the value the new row started with.
                    reader.skipValue();
                }
            } else if (name.equals("uuid")) {
                if (reader.peek() != JsonToken.NULL) {
                    obj.setUuid((String) reader.nextString());
                } else {
                    // A null uuid is consumed and stored as "", as in the JSONObject path.
                    reader.skipValue();
                    obj.setUuid("");
                }
            } else if (name.equals("major")) {
                if (reader.peek() != JsonToken.NULL) {
                    obj.setMajor((int) reader.nextInt());
                } else {
                    reader.skipValue();
                }
            } else if (name.equals("minor")) {
                if (reader.peek() != JsonToken.NULL) {
                    obj.setMinor((int) reader.nextInt());
                } else {
                    reader.skipValue();
                }
            } else {
                // The value of an unrecognised key is consumed whole, including nested objects or
                // arrays, so the reader stays in step.
                reader.skipValue();
            }
        }
        reader.endObject();
        return obj;
    }

    /**
     * An object already managed by a Realm at the same path is returned as is, without copying.
     */
    public static RBeacon copyOrUpdate(Realm realm, RBeacon object, boolean update, Map<RealmObject,RealmObjectProxy> cache) {
        // An object whose realm is null, or whose Realm has a different path, continues below to
        // be merged or copied.
        if (object.realm != null && object.realm.getPath().equals(realm.getPath())) {
            return object;
        }
        RBeacon realmObject = null;
        boolean canUpdate = update;
        if (canUpdate) {
            Table table = realm.getTable(RBeacon.class);
            long pkColumnIndex = table.getPrimaryKey();
            // The target table is searched by the object's id; -1 means no row holds it.
            long rowIndex = table.findFirstLong(pkColumnIndex, object.getId());
            if (rowIndex != -1L) {
                realmObject = new RBeaconRealmProxy();
                realmObject.realm = realm;
                realmObject.row = table.getUncheckedRow(rowIndex);
                // The source object is mapped to the found row before update writes any field.
                cache.put(object, (RealmObjectProxy) realmObject);
            } else {
                // With no row to merge into, the update request becomes a plain copy.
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
     * Creates the row with newObject's id as its primary key. Null strings are stored as "".
     */
    public static RBeacon copy(Realm realm, RBeacon newObject, boolean update, Map<RealmObject,RealmObjectProxy> cache) {
        // The row is created with its key already set, so the setId call two lines down writes the
        // same value again.
        RBeacon realmObject = realm.createObject(RBeacon.class, newObject.getId());
        // The mapping is cached before any field is written.
        cache.put(newObject, (RealmObjectProxy) realmObject);
        realmObject.setId(newObject.getId());
        // A null uuid is stored as "": an unmanaged beacon with uuid null and major 2 ends up with
        // uuid "" and major 2.
        realmObject.setUuid(newObject.getUuid() != null ? newObject.getUuid() : "");
        realmObject.setMajor(newObject.getMajor());
        realmObject.setMinor(newObject.getMinor());
        return realmObject;
    }

    /**
     * The id is not written because the row was found by it.
     */
    static RBeacon update(Realm realm, RBeacon realmObject, RBeacon newObject, Map<RealmObject, RealmObjectProxy> cache) {
        // Every non-key column is overwritten from newObject.
        realmObject.setUuid(newObject.getUuid() != null ? newObject.getUuid() : "");
        realmObject.setMajor(newObject.getMajor());
        realmObject.setMinor(newObject.getMinor());
        return realmObject;
    }

    @Override
    public String toString() {
        // The getters would fail on an invalid row, so a fixed text is returned without reading
        // it.
        if (!isValid()) {
            return "Invalid object";
        }
        // A valid row prints as, for example, RBeacon = [{id:1},{uuid:abc},{major:2},{minor:3}].
        StringBuilder stringBuilder = new StringBuilder("RBeacon = [");
        stringBuilder.append("{id:");
        stringBuilder.append(getId());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{uuid:");
        stringBuilder.append(getUuid());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{major:");
        stringBuilder.append(getMajor());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{minor:");
        stringBuilder.append(getMinor());
        stringBuilder.append("}");
        stringBuilder.append("]");
        return stringBuilder.toString();
    }

    @Override
    public int hashCode() {
        // The hash is built only from where the row lives, never from field values, which keeps it
        // consistent with equals. Changing id, uuid, major or minor leaves it unchanged.
        String realmName = realm.getPath();
        String tableName = row.getTable().getName();
        long rowIndex = row.getIndex();

        int result = 17;
        result = 31 * result + ((realmName != null) ? realmName.hashCode() : 0);
        result = 31 * result + ((tableName != null) ? tableName.hashCode() : 0);
        // Folds the 64-bit row index into an int: for index 5 the high half is 0, so the term is
        // 5.
        result = 31 * result + (int) (rowIndex ^ (rowIndex >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Only the exact same proxy class can match, so a plain RBeacon instance never equals a
        // proxy.
        if (o == null || getClass() != o.getClass()) return false;
        RBeaconRealmProxy aRBeacon = (RBeaconRealmProxy)o;

        String path = realm.getPath();
        String otherPath = aRBeacon.realm.getPath();
        if (path != null ? !path.equals(otherPath) : otherPath != null) return false;

        String tableName = row.getTable().getName();
        String otherTableName = aRBeacon.row.getTable().getName();
        if (tableName != null ? !tableName.equals(otherTableName) : otherTableName != null) return false;

        // The same Realm path, table and row index mean the same stored object, however the two
        // proxies were obtained.
        if (row.getIndex() != aRBeacon.row.getIndex()) return false;

        return true;
    }

}
