/*
 * Maps an RUUID's five fields (an integer id plus the strings identifier, name, description and
 * state) onto the columns of the class_RUUID table. initTable creates that table with an indexed
 * primary key on id. validateTable checks an existing table against the expected layout and stores
 * each column's position in static fields that all accessors read, so it must run before any proxy
 * is used. Rows are filled from a JSONObject, from a streaming JsonReader, or from a plain RUUID
 * through copyOrUpdate, which picks update for an existing id and copy otherwise. Every non-key
 * field is a string, so each has the same rule of turning null into "". Equality and hashing
 * follow the bound row, not field values.
 */
package io.realm;

import android.util.JsonReader;
import android.util.JsonToken;

import com.welbezo.db.model.RUUID;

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
 * Backs an RUUID with a row of the "class_RUUID" table. Every accessor reads or writes that row
 * directly.
 */
public class RUUIDRealmProxy extends RUUID implements RealmObjectProxy {

    /**
     * Static, so all RUUIDRealmProxy instances share one set of column positions. Only
     * validateTable writes them; until then each is 0 and every accessor would hit column 0.
     */
    private static long INDEX_ID;
    private static long INDEX_IDENTIFIER;
    private static long INDEX_NAME;
    private static long INDEX_DESCRIPTION;
    private static long INDEX_STATE;
    /**
     * Persisted field names in column order. validateTable resolves each of them, and
     * getFieldNames returns this unmodifiable list itself.
     */
    private static final List<String> FIELD_NAMES;
    static {
        List<String> fieldNames = new ArrayList<String>();
        fieldNames.add("id");
        fieldNames.add("identifier");
        fieldNames.add("name");
        fieldNames.add("description");
        fieldNames.add("state");
        FIELD_NAMES = Collections.unmodifiableList(fieldNames);
    }

    /**
     * Replaced by a new map on every validateTable call and null before the first one. With
     * initTable's layout it holds id=0, identifier=1, name=2, description=3, state=4.
     */
    private static Map<String, Long> columnIndices;

    /**
     * All accessors call realm.checkIfValid before touching the row, then go straight to the
     * column at the cached position; nothing is kept in the object between calls.
     */
    @Override
    public int getId() {
        realm.checkIfValid();
        // The stored long is narrowed to int, so only its low 32 bits survive; for example, a
        // stored 4294967298 reads back as 2.
        return (int) row.getLong(INDEX_ID);
    }

    @Override
    public void setId(int value) {
        realm.checkIfValid();
        row.setLong(INDEX_ID, value);
    }

    @Override
    public String getIdentifier() {
        realm.checkIfValid();
        return (java.lang.String) row.getString(INDEX_IDENTIFIER);
    }

    @Override
    public void setIdentifier(String value) {
        realm.checkIfValid();
        row.setString(INDEX_IDENTIFIER, value);
    }

    @Override
    public String getName() {
        realm.checkIfValid();
        return (java.lang.String) row.getString(INDEX_NAME);
    }

    @Override
    public void setName(String value) {
        realm.checkIfValid();
        row.setString(INDEX_NAME, value);
    }

    @Override
    public String getDescription() {
        realm.checkIfValid();
        return (java.lang.String) row.getString(INDEX_DESCRIPTION);
    }

    @Override
    public void setDescription(String value) {
        realm.checkIfValid();
        row.setString(INDEX_DESCRIPTION, value);
    }

    @Override
    public String getState() {
        realm.checkIfValid();
        return (java.lang.String) row.getString(INDEX_STATE);
    }

    @Override
    public void setState(String value) {
        realm.checkIfValid();
        row.setString(INDEX_STATE, value);
    }

    /**
     * Creates the table only when it is absent, and returns the existing one otherwise. The column
     * order here must match FIELD_NAMES.
     */
    public static Table initTable(ImplicitTransaction transaction) {
        // The table is built only when hasTable is false; getTable on the missing name creates an
        // empty table that this branch then fills with columns.
        if (!transaction.hasTable("class_RUUID")) {
            Table table = transaction.getTable("class_RUUID");
            table.addColumn(ColumnType.INTEGER, "id");
            table.addColumn(ColumnType.STRING, "identifier");
            table.addColumn(ColumnType.STRING, "name");
            table.addColumn(ColumnType.STRING, "description");
            table.addColumn(ColumnType.STRING, "state");
            // The index must exist on id and id must be the primary key, since validateTable
            // checks both and the id lookups elsewhere depend on the key.
            table.addSearchIndex(table.getColumnIndex("id"));
            table.setPrimaryKey("id");
            return table;
        }
        return transaction.getTable("class_RUUID");
    }

    /**
     * Fails with RealmMigrationNeededException on the first mismatch: a missing table, a column
     * count other than 5, a missing field, a wrong type, or a wrong key or index. On success it
     * fills columnIndices and the INDEX_ fields.
     */
    public static void validateTable(ImplicitTransaction transaction) {
        if (!transaction.hasTable("class_RUUID")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "The RUUID class is missing from the schema for this Realm.");
        }
        Table table = transaction.getTable("class_RUUID");
        // The exact count of 5 is required, which also guarantees the loop below reads only
        // columns 0 to 4.
        if (table.getColumnCount() != 5) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Field count does not match - expected 5 but was " + table.getColumnCount());
        }
        // Keys the column types by name so the later checks can find each field wherever its
        // column sits.
        Map<String, ColumnType> columnTypes = new HashMap<String, ColumnType>();
        for (long i = 0; i < 5; i++) {
            columnTypes.put(table.getColumnName(i), table.getColumnType(i));
        }

        // A fresh map is built on each call; if a field is missing, the exception leaves the map
        // only partly filled.
        columnIndices = new HashMap<String, Long>();
        for (String fieldName : getFieldNames()) {
            long index = table.getColumnIndex(fieldName);
            // A missing name comes back from getColumnIndex as -1.
            if (index == -1) {
                throw new RealmMigrationNeededException(transaction.getPath(), "Field '" + fieldName + "' not found for type RUUID");
            }
            columnIndices.put(fieldName, index);
        }

        INDEX_ID = table.getColumnIndex("id");
        INDEX_IDENTIFIER = table.getColumnIndex("identifier");
        INDEX_NAME = table.getColumnIndex("name");
        INDEX_DESCRIPTION = table.getColumnIndex("description");
        INDEX_STATE = table.getColumnIndex("state");

        if (!columnTypes.containsKey("id")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'id'");
        }
        if (columnTypes.get("id") != ColumnType.INTEGER) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'int' for field 'id'");
        }
        // The primary key position must equal the position of the id column, so a key on any other
        // column fails here.
        if (table.getPrimaryKey() != table.getColumnIndex("id")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Primary key not defined for field 'id'");
        }
        // Besides being the key, id must carry a search index, as initTable sets up.
        if (!table.hasSearchIndex(table.getColumnIndex("id"))) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Index not defined for field 'id'");
        }
        if (!columnTypes.containsKey("identifier")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'identifier'");
        }
        if (columnTypes.get("identifier") != ColumnType.STRING) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'String' for field 'identifier'");
        }
        if (!columnTypes.containsKey("name")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'name'");
        }
        if (columnTypes.get("name") != ColumnType.STRING) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'String' for field 'name'");
        }
        if (!columnTypes.containsKey("description")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'description'");
        }
        if (columnTypes.get("description") != ColumnType.STRING) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'String' for field 'description'");
        }
        if (!columnTypes.containsKey("state")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'state'");
        }
        if (columnTypes.get("state") != ColumnType.STRING) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'String' for field 'state'");
        }
    }

    public static String getTableName() {
        return "class_RUUID";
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
    public static RUUID createOrUpdateUsingJsonObject(Realm realm, JSONObject json, boolean update)
        throws JSONException {
        // Remains null when no existing row is found, and the check below then creates a new row.
        RUUID obj = null;
        if (update) {
            Table table = realm.getTable(RUUID.class);
            long pkColumnIndex = table.getPrimaryKey();
            // isNull from org.json is true for both an absent key and a JSON null, so either case
            // skips the lookup and leads to a new row.
            if (!json.isNull("id")) {
                // Example: update is true and json is {"id":12,"state":"x"}. If a row with id 12
                // exists it is reused, id 12 is rewritten, state becomes "x", and identifier, name
                // and description keep their stored values because their keys are absent.
                long rowIndex = table.findFirstLong(pkColumnIndex, json.getLong("id"));
                if (rowIndex != -1L) {
                    obj = new RUUIDRealmProxy();
                    obj.realm = realm;
                    obj.row = table.getUncheckedRow(rowIndex);
                }
            }
        }
        if (obj == null) {
            obj = realm.createObject(RUUID.class);
        }
        // Applied whether the row was found or created, so a found row gets its own key written
        // back.
        if (!json.isNull("id")) {
            obj.setId((int) json.getInt("id"));
        }
        // has separates an absent key, which leaves the column unchanged, from an explicit null,
        // which stores "". Example: {"identifier":null} clears identifier to "", while {} leaves
        // it alone.
        if (json.has("identifier")) {
            if (json.isNull("identifier")) {
                obj.setIdentifier("");
            } else {
                obj.setIdentifier((String) json.getString("identifier"));
            }
        }
        if (json.has("name")) {
            if (json.isNull("name")) {
                obj.setName("");
            } else {
                obj.setName((String) json.getString("name"));
            }
        }
        if (json.has("description")) {
            if (json.isNull("description")) {
                obj.setDescription("");
            } else {
                obj.setDescription((String) json.getString("description"));
            }
        }
        if (json.has("state")) {
            if (json.isNull("state")) {
                obj.setState("");
            } else {
                obj.setState((String) json.getString("state"));
            }
        }
        return obj;
    }

    /**
     * Always creates a new row and never looks up an existing id. Keys it does not recognise are
     * skipped.
     */
    public static RUUID createUsingJsonStream(Realm realm, JsonReader reader)
        throws IOException {
        RUUID obj = realm.createObject(RUUID.class);
        // Expects the reader at the opening of an object; the loop reads key by key, and endObject
        // then consumes the closing brace.
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("id")) {
                // peek does not consume, so the null case still needs skipValue to move past the
                // null token.
                if (reader.peek() != JsonToken.NULL) {
                    obj.setId((int) reader.nextInt());
                } else {
                    // A null id is consumed and ignored, leaving the id column as createObject
                    // left it.
                    reader.skipValue();
                }
            } else if (name.equals("identifier")) {
                if (reader.peek() != JsonToken.NULL) {
                    obj.setIdentifier((String) reader.nextString());
                } else {
                    // The null token is skipped before "" is stored, so each of the four string
                    // fields treats JSON null as an empty string, as createOrUpdateUsingJsonObject
                    // does.
                    reader.skipValue();
                    obj.setIdentifier("");
                }
            } else if (name.equals("name")) {
                if (reader.peek() != JsonToken.NULL) {
                    obj.setName((String) reader.nextString());
                } else {
                    reader.skipValue();
                    obj.setName("");
                }
            } else if (name.equals("description")) {
                if (reader.peek() != JsonToken.NULL) {
                    obj.setDescription((String) reader.nextString());
                } else {
                    reader.skipValue();
                    obj.setDescription("");
                }
            } else if (name.equals("state")) {
                if (reader.peek() != JsonToken.NULL) {
                    obj.setState((String) reader.nextString());
                } else {
                    reader.skipValue();
                    obj.setState("");
                }
            } else {
                // An unknown key's whole value, including nested arrays or objects, is skipped so
                // the loop stays aligned on the next key.
                reader.skipValue();
            }
        }
        reader.endObject();
        return obj;
    }

    /**
     * An object already managed by a Realm at the same path is returned as is, without copying.
     */
    public static RUUID copyOrUpdate(Realm realm, RUUID object, boolean update, Map<RealmObject,RealmObjectProxy> cache) {
        // Matching is by Realm path only. An object managed by a different Realm file, or not
        // managed at all, goes on to lookup or copy.
        if (object.realm != null && object.realm.getPath().equals(realm.getPath())) {
            return object;
        }
        RUUID realmObject = null;
        boolean canUpdate = update;
        if (canUpdate) {
            Table table = realm.getTable(RUUID.class);
            long pkColumnIndex = table.getPrimaryKey();
            // Example: update is true and object has id 9 with no matching row, so canUpdate
            // becomes false and copy creates a row keyed 9. If a row keyed 9 exists, update
            // overwrites its strings.
            long rowIndex = table.findFirstLong(pkColumnIndex, object.getId());
            if (rowIndex != -1L) {
                realmObject = new RUUIDRealmProxy();
                realmObject.realm = realm;
                realmObject.row = table.getUncheckedRow(rowIndex);
                // Records the input object and the proxy it was matched to, so the caller can tell
                // which managed row replaced it.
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
     * Creates the row with newObject's id as its primary key. Null strings are stored as "".
     */
    public static RUUID copy(Realm realm, RUUID newObject, boolean update, Map<RealmObject,RealmObjectProxy> cache) {
        RUUID realmObject = realm.createObject(RUUID.class, newObject.getId());
        // The proxy goes into the cache before any field is written, so the entry exists as soon
        // as the row does.
        cache.put(newObject, (RealmObjectProxy) realmObject);
        // The key was already passed to createObject; the id is set again here through the column,
        // so the value read back matches newObject's.
        realmObject.setId(newObject.getId());
        realmObject.setIdentifier(newObject.getIdentifier() != null ? newObject.getIdentifier() : "");
        realmObject.setName(newObject.getName() != null ? newObject.getName() : "");
        realmObject.setDescription(newObject.getDescription() != null ? newObject.getDescription() : "");
        realmObject.setState(newObject.getState() != null ? newObject.getState() : "");
        return realmObject;
    }

    /**
     * The id is not written because the row was found by it.
     */
    static RUUID update(Realm realm, RUUID realmObject, RUUID newObject, Map<RealmObject, RealmObjectProxy> cache) {
        // All four strings are written, with null replaced by "", so update fully replaces the
        // non-key fields rather than merging them. Example: a newObject whose name is null clears
        // the stored name to "".
        realmObject.setIdentifier(newObject.getIdentifier() != null ? newObject.getIdentifier() : "");
        realmObject.setName(newObject.getName() != null ? newObject.getName() : "");
        realmObject.setDescription(newObject.getDescription() != null ? newObject.getDescription() : "");
        realmObject.setState(newObject.getState() != null ? newObject.getState() : "");
        return realmObject;
    }

    @Override
    public String toString() {
        // Checks validity before any getter runs, so an invalid object gives a fixed text. Example
        // output: RUUID = [{id:1},{identifier:a},{name:b},{description:c},{state:d}].
        if (!isValid()) {
            return "Invalid object";
        }
        StringBuilder stringBuilder = new StringBuilder("RUUID = [");
        stringBuilder.append("{id:");
        stringBuilder.append(getId());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{identifier:");
        stringBuilder.append(getIdentifier());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{name:");
        stringBuilder.append(getName());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{description:");
        stringBuilder.append(getDescription());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{state:");
        stringBuilder.append(getState());
        stringBuilder.append("}");
        stringBuilder.append("]");
        return stringBuilder.toString();
    }

    @Override
    public int hashCode() {
        // Path, table name and row index make up the hash, the same parts equals compares, so
        // proxies of one row hash alike whatever their field values.
        String realmName = realm.getPath();
        String tableName = row.getTable().getName();
        long rowIndex = row.getIndex();

        int result = 17;
        result = 31 * result + ((realmName != null) ? realmName.hashCode() : 0);
        result = 31 * result + ((tableName != null) ? tableName.hashCode() : 0);
        // XOR of the upper and lower 32 bits of the row index, cast to int. Example: index
        // 4294967302 (2^32+6) gives (2^32+6) ^ 1, which casts to 7.
        result = 31 * result + (int) (rowIndex ^ (rowIndex >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // getClass must match exactly, so an RUUIDRealmProxy never equals a plain RUUID, even with
        // identical fields.
        if (o == null || getClass() != o.getClass()) return false;
        RUUIDRealmProxy aRUUID = (RUUIDRealmProxy)o;

        String path = realm.getPath();
        String otherPath = aRUUID.realm.getPath();
        if (path != null ? !path.equals(otherPath) : otherPath != null) return false;

        String tableName = row.getTable().getName();
        String otherTableName = aRUUID.row.getTable().getName();
        if (tableName != null ? !tableName.equals(otherTableName) : otherTableName != null) return false;

        // Only when path, table name and row index all agree are the two proxies equal, meaning
        // both point at the same row.
        if (row.getIndex() != aRUUID.row.getIndex()) return false;

        return true;
    }

}
