/*
 * Maps the six location fields of RLocation onto rows of a Realm table named "class_RLocation".
 * Each getter and setter first checks that the owning realm is still usable, then reads or writes
 * the bound row at a column index kept in a static field. initTable creates the table and its
 * columns when it is absent. validateTable checks an existing table's column count, names and
 * types, and it is also what fills the static column indices; until it runs they keep Java's
 * default of zero. Objects enter the table from a JSONObject, from a streaming JsonReader, or by
 * copying an instance, and equality and hashing use the realm path, table name and row index.
 */
package io.realm;

import android.util.JsonReader;
import android.util.JsonToken;

import com.welbezo.db.model.RLocation;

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

public class RLocationRealmProxy extends RLocation
  implements RealmObjectProxy
{
  /**
   * Column positions used by the accessors below. Only validateTable assigns them, by looking each
   * column up by name.
   */
  private static long INDEX_LAT;
  private static long INDEX_LNG;
  private static long INDEX_ACCURACY;
  private static long INDEX_PROVIDER;
  private static long INDEX_ALTITUDE;
  private static long INDEX_SPEED;
  /**
   * Set once by the static block below, in the same order in which initTable adds the columns.
   */
  private static final List<String> FIELD_NAMES;
  /**
   * Name-to-index map that validateTable replaces wholesale on every call. It is null before that
   * method first runs.
   */
  private static Map<String, Long> columnIndices;

  /**
   * Every accessor follows the same pattern: it calls checkIfValid on the inherited realm before
   * touching the inherited row, so use after the realm becomes invalid fails before any column
   * access.
   */
  public double getLat()
  {
    this.realm.checkIfValid();
    return this.row.getDouble(INDEX_LAT);
  }

  public void setLat(double value)
  {
    this.realm.checkIfValid();
    this.row.setDouble(INDEX_LAT, value);
  }

  public double getLng()
  {
    this.realm.checkIfValid();
    return this.row.getDouble(INDEX_LNG);
  }

  public void setLng(double value)
  {
    this.realm.checkIfValid();
    this.row.setDouble(INDEX_LNG, value);
  }

  /**
   * Accuracy lives in a FLOAT column, so it holds 32-bit precision, while lat, lng and altitude
   * are DOUBLE columns.
   */
  public float getAccuracy()
  {
    this.realm.checkIfValid();
    return this.row.getFloat(INDEX_ACCURACY);
  }

  public void setAccuracy(float value)
  {
    this.realm.checkIfValid();
    this.row.setFloat(INDEX_ACCURACY, value);
  }

  public String getProvider()
  {
    this.realm.checkIfValid();
    return this.row.getString(INDEX_PROVIDER);
  }

  public void setProvider(String value)
  {
    this.realm.checkIfValid();
    this.row.setString(INDEX_PROVIDER, value);
  }

  public double getAltitude()
  {
    this.realm.checkIfValid();
    return this.row.getDouble(INDEX_ALTITUDE);
  }

  public void setAltitude(double value)
  {
    this.realm.checkIfValid();
    this.row.setDouble(INDEX_ALTITUDE, value);
  }

  public float getSpeed()
  {
    this.realm.checkIfValid();
    return this.row.getFloat(INDEX_SPEED);
  }

  public void setSpeed(float value)
  {
    this.realm.checkIfValid();
    this.row.setFloat(INDEX_SPEED, value);
  }

  /**
   * The table is fetched in both branches. Columns are added only when hasTable reported it
   * absent, so a second call returns the existing table without adding duplicate columns.
   */
  public static Table initTable(ImplicitTransaction transaction)
  {
    Table table;
    if (!transaction.hasTable("class_RLocation")) {
      table = transaction.getTable("class_RLocation");
      table.addColumn(ColumnType.DOUBLE, "lat");
      table.addColumn(ColumnType.DOUBLE, "lng");
      table.addColumn(ColumnType.FLOAT, "accuracy");
      table.addColumn(ColumnType.STRING, "provider");
      table.addColumn(ColumnType.DOUBLE, "altitude");
      table.addColumn(ColumnType.FLOAT, "speed");
      table.setPrimaryKey("");
    } else {
      table = transaction.getTable("class_RLocation");
    }
    return table;
  }

  /**
   * Any mismatch throws RealmMigrationNeededException carrying the realm's path. The checks run in
   * a fixed order: table present, exactly six columns, every field name found, then every column
   * type.
   */
  public static void validateTable(ImplicitTransaction transaction) {
    if (transaction.hasTable("class_RLocation")) {
      Table table = transaction.getTable("class_RLocation");
      if (table.getColumnCount() != 6L) {
        throw new RealmMigrationNeededException(transaction.getPath(), "Field count does not match - expected 6 but was " + table.getColumnCount());
      }

      // Iterating a fixed 0 to 5 range is sound only because the column count was just checked to
      // equal 6.
      Map columnTypes = new HashMap();
      for (long i = 0L; i < 6L; i += 1L) {
        columnTypes.put(table.getColumnName(i), table.getColumnType(i));
      }

      // The map and the INDEX fields are updated before the type checks, so a later type mismatch
      // throws after these statics have already changed.
      columnIndices = new HashMap();
      for (String fieldName : getFieldNames()) {
        long index = table.getColumnIndex(fieldName);
        // The index -1 means no column has that name, for example a table whose "speed" column was
        // renamed.
        if (index == -1L) {
          throw new RealmMigrationNeededException(transaction.getPath(), "Field '" + fieldName + "' not found for type RLocation");
        }
        columnIndices.put(fieldName, Long.valueOf(index));
      }

      INDEX_LAT = table.getColumnIndex("lat");
      INDEX_LNG = table.getColumnIndex("lng");
      INDEX_ACCURACY = table.getColumnIndex("accuracy");
      INDEX_PROVIDER = table.getColumnIndex("provider");
      INDEX_ALTITUDE = table.getColumnIndex("altitude");
      INDEX_SPEED = table.getColumnIndex("speed");

      // Each field is checked for both presence and exact type. For example, a "speed" column
      // stored as DOUBLE fails with the "Invalid type 'float'" message.
      if (!columnTypes.containsKey("lat")) {
        throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'lat'");
      }
      if (columnTypes.get("lat") != ColumnType.DOUBLE) {
        throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'double' for field 'lat'");
      }
      if (!columnTypes.containsKey("lng")) {
        throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'lng'");
      }
      if (columnTypes.get("lng") != ColumnType.DOUBLE) {
        throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'double' for field 'lng'");
      }
      if (!columnTypes.containsKey("accuracy")) {
        throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'accuracy'");
      }
      if (columnTypes.get("accuracy") != ColumnType.FLOAT) {
        throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'float' for field 'accuracy'");
      }
      if (!columnTypes.containsKey("provider")) {
        throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'provider'");
      }
      if (columnTypes.get("provider") != ColumnType.STRING) {
        throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'String' for field 'provider'");
      }
      if (!columnTypes.containsKey("altitude")) {
        throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'altitude'");
      }
      if (columnTypes.get("altitude") != ColumnType.DOUBLE) {
        throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'double' for field 'altitude'");
      }
      if (!columnTypes.containsKey("speed")) {
        throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'speed'");
      }
      if (columnTypes.get("speed") != ColumnType.FLOAT)
        throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'float' for field 'speed'");
    }
    else
    {
      throw new RealmMigrationNeededException(transaction.getPath(), "The RLocation class is missing from the schema for this Realm.");
    }
  }

  public static String getTableName() {
    return "class_RLocation";
  }

  public static List<String> getFieldNames() {
    return FIELD_NAMES;
  }

  public static Map<String, Long> getColumnIndices() {
    return columnIndices;
  }

  /**
   * Always creates a fresh row, then copies only the keys that have non-null values. Because
   * org.json's isNull is also true for absent keys, a missing "lat" leaves the new row's default
   * value.
   */
  public static RLocation createOrUpdateUsingJsonObject(Realm realm, JSONObject json, boolean update)
    throws JSONException
  {
    RLocation obj = (RLocation)realm.createObject(RLocation.class);
    RLocation localRLocation = obj;
    if (!json.isNull("lat")) localRLocation.setLat(json.getDouble("lat"));
    if (!json.isNull("lng")) localRLocation.setLng(json.getDouble("lng"));
    // The JSON number is parsed as a double and narrowed, so 0.1 becomes the nearest float value.
    if (!json.isNull("accuracy")) localRLocation.setAccuracy((float)json.getDouble("accuracy"));
    // Provider is handled apart from the numbers: it is touched only when the key exists, and an
    // explicit null is stored as an empty string.
    if (json.has("provider")) {
      if (json.isNull("provider"))
        localRLocation.setProvider("");
      else {
        localRLocation.setProvider(json.getString("provider"));
      }
    }
    if (!json.isNull("altitude")) localRLocation.setAltitude(json.getDouble("altitude"));
    if (!json.isNull("speed")) localRLocation.setSpeed((float)json.getDouble("speed"));
    return obj;
  }

  /**
   * Consumes exactly one JSON object from the reader. Each value is either read or skipped, so the
   * reader stays aligned on the next name.
   */
  public static RLocation createUsingJsonStream(Realm realm, JsonReader reader)
    throws IOException
  {
    RLocation obj = (RLocation)realm.createObject(RLocation.class);
    RLocation localRLocation = obj;
    reader.beginObject();
    while (reader.hasNext()) {
      String name = reader.nextName();
      if ((name.equals("lat")) && (reader.peek() != JsonToken.NULL)) {
        localRLocation.setLat(reader.nextDouble());
      } else if ((name.equals("lng")) && (reader.peek() != JsonToken.NULL)) {
        localRLocation.setLng(reader.nextDouble());
      }
      else if ((name.equals("accuracy")) && (reader.peek() != JsonToken.NULL)) {
        localRLocation.setAccuracy((float)reader.nextDouble());
      } else if (name.equals("provider")) {
        // A null provider is stored as an empty string, and skipValue consumes the null token that
        // was only peeked.
        if (reader.peek() == JsonToken.NULL) {
          localRLocation.setProvider("");
          reader.skipValue();
        } else {
          localRLocation.setProvider(reader.nextString());
        }
      } else if ((name.equals("altitude")) && (reader.peek() != JsonToken.NULL)) {
        localRLocation.setAltitude(reader.nextDouble());
      }
      else if ((name.equals("speed")) && (reader.peek() != JsonToken.NULL)) {
        localRLocation.setSpeed((float)reader.nextDouble());
      } else {
        // This branch covers unknown keys and null numeric values alike. For example, "lat": null
        // is skipped and lat keeps the new row's default.
        reader.skipValue();
      }
    }
    reader.endObject();
    return obj;
  }

  /**
   * An object already managed by a realm with the same path is returned as is. An unmanaged
   * object, whose realm is null, or one from another realm file is copied into this realm.
   */
  public static RLocation copyOrUpdate(Realm realm, RLocation object, boolean update, Map<RealmObject, RealmObjectProxy> cache)
  {
    return (object.realm == null) || (!object.realm.getPath().equals(realm.getPath())) ? copy(realm, object, update, cache) : object;
  }

  /**
   * Creates a new row and registers the source-to-proxy mapping in the cache before copying the
   * six fields. A null provider is written as an empty string.
   */
  public static RLocation copy(Realm realm, RLocation newObject, boolean update, Map<RealmObject, RealmObjectProxy> cache) {
    RLocation realmObject = (RLocation)realm.createObject(RLocation.class);
    cache.put(newObject, (RealmObjectProxy)realmObject);

    realmObject.setLat(newObject.getLat());

    realmObject.setLng(newObject.getLng());

    realmObject.setAccuracy(newObject.getAccuracy());

    realmObject.setProvider(newObject.getProvider() != null ? newObject.getProvider() : "");

    realmObject.setAltitude(newObject.getAltitude());

    realmObject.setSpeed(newObject.getSpeed());
    return realmObject;
  }

  /**
   * Overwrites all six fields of the existing managed object with the values from newObject,
   * turning a null provider into an empty string, and returns that same managed object.
   */
  static RLocation update(Realm realm, RLocation realmObject, RLocation newObject, Map<RealmObject, RealmObjectProxy> cache)
  {
    realmObject.setLat(newObject.getLat());
    realmObject.setLng(newObject.getLng());
    realmObject.setAccuracy(newObject.getAccuracy());
    realmObject.setProvider(newObject.getProvider() != null ? newObject.getProvider() : "");
    realmObject.setAltitude(newObject.getAltitude());
    realmObject.setSpeed(newObject.getSpeed());
    return realmObject;
  }

  /**
   * An invalid object yields "Invalid object" without reading the row. Otherwise the output looks
   * like "RLocation =
   * [{lat:1.0},{lng:2.0},{accuracy:5.0},{provider:gps},{altitude:0.0},{speed:0.0}]".
   */
  public String toString()
  {
    if (!isValid()) {
      return "Invalid object";
    }
    StringBuilder stringBuilder = new StringBuilder("RLocation = [");
    stringBuilder.append("{lat:");
    stringBuilder.append(getLat());
    stringBuilder.append("}");
    stringBuilder.append(",");
    stringBuilder.append("{lng:");
    stringBuilder.append(getLng());
    stringBuilder.append("}");
    stringBuilder.append(",");
    stringBuilder.append("{accuracy:");
    stringBuilder.append(getAccuracy());
    stringBuilder.append("}");
    stringBuilder.append(",");
    stringBuilder.append("{provider:");
    stringBuilder.append(getProvider());
    stringBuilder.append("}");
    stringBuilder.append(",");
    stringBuilder.append("{altitude:");
    stringBuilder.append(getAltitude());
    stringBuilder.append("}");
    stringBuilder.append(",");
    stringBuilder.append("{speed:");
    stringBuilder.append(getSpeed());
    stringBuilder.append("}");
    stringBuilder.append("]");
    return stringBuilder.toString();
  }

  /**
   * Builds the hash from the same three parts that equals compares, so equal proxies hash alike.
   * The long row index is folded by XOR of its high and low halves; row 5 contributes (int)(5 ^ 0)
   * = 5.
   */
  public int hashCode()
  {
    String realmName = this.realm.getPath();
    String tableName = this.row.getTable().getName();
    long rowIndex = this.row.getIndex();
    int result = 17;
    result = 31 * result + (realmName != null ? realmName.hashCode() : 0);
    result = 31 * result + (tableName != null ? tableName.hashCode() : 0);
    result = 31 * result + (int)(rowIndex ^ rowIndex >>> 32);
    return result;
  }

  /**
   * Two proxies are equal only when they are of the same class, share a realm path and a table
   * name, and point at the same row index. Two null paths or two null names count as matching.
   */
  public boolean equals(Object o) {
    if (this == o) return true; if ((o == null) || (getClass() != o.getClass())) return false;

    RLocationRealmProxy aRLocation = (RLocationRealmProxy)o;

    String path = this.realm.getPath();
    String otherPath = aRLocation.realm.getPath();
    if (path != null ? !path.equals(otherPath) : otherPath != null) return false;

    String tableName = this.row.getTable().getName();
    String otherTableName = aRLocation.row.getTable().getName();
    if (tableName != null ? !tableName.equals(otherTableName) : otherTableName != null) return false;

    return this.row.getIndex() == aRLocation.row.getIndex();
  }

  /**
   * The list is wrapped as unmodifiable, so callers of getFieldNames cannot change the names that
   * validateTable looks up.
   */
  static
  {
    List<String> fieldNames = new ArrayList<>();
    fieldNames.add("lat");
    fieldNames.add("lng");
    fieldNames.add("accuracy");
    fieldNames.add("provider");
    fieldNames.add("altitude");
    fieldNames.add("speed");
    FIELD_NAMES = Collections.unmodifiableList(fieldNames);
  }
}
