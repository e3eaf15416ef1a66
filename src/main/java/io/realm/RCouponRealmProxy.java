/*
 * Maps RCoupon objects onto rows of a Realm table keyed by a long "id". Alongside it are string,
 * int, date and boolean columns for text, images, a link, two dates and a delivered flag.
 * initTable builds the twelve columns for a new file, and validateTable checks an existing table
 * and sets the static column positions every accessor reads, so validation must come first. JSON
 * import, stream import and copyOrUpdate all finish in the setters, which write straight to the
 * row; the copy paths store "" for null strings and the epoch for null dates. Equality and hashing
 * depend on the row's position alone.
 */
package io.realm;

import android.util.JsonReader;
import android.util.JsonToken;

import com.welbezo.db.model.RCoupon;

import io.realm.exceptions.RealmMigrationNeededException;
import io.realm.internal.ColumnType;
import io.realm.internal.ImplicitTransaction;
import io.realm.internal.RealmObjectProxy;
import io.realm.internal.Table;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Backs an RCoupon with a row of the "class_RCoupon" table. Every accessor reads or writes that
 * row directly. Dates are stored as given; a null one is stored as the epoch.
 */
public class RCouponRealmProxy extends RCoupon implements RealmObjectProxy {

    /**
     * Column positions shared by every proxy of this class. All of them are 0 until validateTable
     * resolves them by name, so accessors must not run before validation.
     */
    private static long INDEX_ID;
    private static long INDEX_NAME;
    private static long INDEX_TYPE;
    private static long INDEX_TYPETEXT;
    private static long INDEX_IMAGE;
    private static long INDEX_IMAGETHUMB;
    private static long INDEX_DESCRIPTION;
    private static long INDEX_MESSAGE;
    private static long INDEX_COUPONURL;
    private static long INDEX_EXPIRES;
    private static long INDEX_NEXTDELIVERYDATE;
    private static long INDEX_DELIVERED;
    /**
     * Twelve names, in the same order as initTable's columns; validateTable resolves each one and
     * fails on the first that is missing.
     */
    private static final List<String> FIELD_NAMES;
    static {
        List<String> fieldNames = new ArrayList<String>();
        fieldNames.add("id");
        fieldNames.add("name");
        fieldNames.add("type");
        fieldNames.add("typeText");
        fieldNames.add("image");
        fieldNames.add("imageThumb");
        fieldNames.add("description");
        fieldNames.add("message");
        fieldNames.add("couponURL");
        fieldNames.add("expires");
        fieldNames.add("nextDeliveryDate");
        fieldNames.add("delivered");
        FIELD_NAMES = Collections.unmodifiableList(fieldNames);
    }

    /**
     * Filled by validateTable; getColumnIndices returns null before it has run.
     */
    private static Map<String, Long> columnIndices;

    /**
     * id is a full long column, so nothing is narrowed on read.
     */
    @Override
    public long getId() {
        realm.checkIfValid();
        return (long) row.getLong(INDEX_ID);
    }

    @Override
    public void setId(long value) {
        realm.checkIfValid();
        row.setLong(INDEX_ID, value);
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

    /**
     * The type column holds a long that is narrowed to int: a stored 2147483648 would read back as
     * -2147483648.
     */
    @Override
    public int getType() {
        realm.checkIfValid();
        return (int) row.getLong(INDEX_TYPE);
    }

    @Override
    public void setType(int value) {
        realm.checkIfValid();
        row.setLong(INDEX_TYPE, value);
    }

    @Override
    public String getTypeText() {
        realm.checkIfValid();
        return (java.lang.String) row.getString(INDEX_TYPETEXT);
    }

    @Override
    public void setTypeText(String value) {
        realm.checkIfValid();
        row.setString(INDEX_TYPETEXT, value);
    }

    @Override
    public String getImage() {
        realm.checkIfValid();
        return (java.lang.String) row.getString(INDEX_IMAGE);
    }

    @Override
    public void setImage(String value) {
        realm.checkIfValid();
        row.setString(INDEX_IMAGE, value);
    }

    @Override
    public String getImageThumb() {
        realm.checkIfValid();
        return (java.lang.String) row.getString(INDEX_IMAGETHUMB);
    }

    @Override
    public void setImageThumb(String value) {
        realm.checkIfValid();
        row.setString(INDEX_IMAGETHUMB, value);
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
    public String getMessage() {
        realm.checkIfValid();
        return (java.lang.String) row.getString(INDEX_MESSAGE);
    }

    @Override
    public void setMessage(String value) {
        realm.checkIfValid();
        row.setString(INDEX_MESSAGE, value);
    }

    @Override
    public String getCouponURL() {
        realm.checkIfValid();
        return (java.lang.String) row.getString(INDEX_COUPONURL);
    }

    @Override
    public void setCouponURL(String value) {
        realm.checkIfValid();
        row.setString(INDEX_COUPONURL, value);
    }

    /**
     * After copy or update wrote a null expiry, this returns new Date(0), not null.
     */
    @Override
    public Date getExpires() {
        realm.checkIfValid();
        return (java.util.Date) row.getDate(INDEX_EXPIRES);
    }

    /**
     * The date is written as given; only copy and update replace a null with the epoch before
     * calling this.
     */
    @Override
    public void setExpires(Date value) {
        realm.checkIfValid();
        row.setDate(INDEX_EXPIRES, value);
    }

    @Override
    public Date getNextDeliveryDate() {
        realm.checkIfValid();
        return (java.util.Date) row.getDate(INDEX_NEXTDELIVERYDATE);
    }

    @Override
    public void setNextDeliveryDate(Date value) {
        realm.checkIfValid();
        row.setDate(INDEX_NEXTDELIVERYDATE, value);
    }

    /**
     * The JSON paths leave this column unchanged when "delivered" is absent or null.
     */
    @Override
    public boolean isDelivered() {
        realm.checkIfValid();
        return (boolean) row.getBoolean(INDEX_DELIVERED);
    }

    @Override
    public void setDelivered(boolean value) {
        realm.checkIfValid();
        row.setBoolean(INDEX_DELIVERED, value);
    }

    /**
     * Creates the table only when it is absent, and returns the existing one otherwise. The column
     * order here must match FIELD_NAMES.
     */
    public static Table initTable(ImplicitTransaction transaction) {
        // When the table is absent, getTable yields a new one that still needs its columns. An
        // existing table is returned untouched even if its columns differ; validateTable is what
        // detects that.
        if (!transaction.hasTable("class_RCoupon")) {
            Table table = transaction.getTable("class_RCoupon");
            table.addColumn(ColumnType.INTEGER, "id");
            table.addColumn(ColumnType.STRING, "name");
            table.addColumn(ColumnType.INTEGER, "type");
            table.addColumn(ColumnType.STRING, "typeText");
            table.addColumn(ColumnType.STRING, "image");
            table.addColumn(ColumnType.STRING, "imageThumb");
            table.addColumn(ColumnType.STRING, "description");
            table.addColumn(ColumnType.STRING, "message");
            table.addColumn(ColumnType.STRING, "couponURL");
            // Both date columns use the DATE type, which validateTable checks for.
            table.addColumn(ColumnType.DATE, "expires");
            table.addColumn(ColumnType.DATE, "nextDeliveryDate");
            table.addColumn(ColumnType.BOOLEAN, "delivered");
            // The search index and primary key on "id" are added after all twelve columns exist,
            // and validateTable rejects a table that lacks either.
            table.addSearchIndex(table.getColumnIndex("id"));
            table.setPrimaryKey("id");
            return table;
        }
        return transaction.getTable("class_RCoupon");
    }

    /**
     * Fails with RealmMigrationNeededException on the first mismatch: a missing table, a column
     * count other than 12, a missing field, a wrong type, or a wrong key or index. On success it
     * fills columnIndices and the INDEX_ fields.
     */
    public static void validateTable(ImplicitTransaction transaction) {
        if (!transaction.hasTable("class_RCoupon")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "The RCoupon class is missing from the schema for this Realm.");
        }
        Table table = transaction.getTable("class_RCoupon");
        // Checking the count first means the loop below, which reads positions 0 to 11, sees every
        // column there is.
        if (table.getColumnCount() != 12) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Field count does not match - expected 12 but was " + table.getColumnCount());
        }
        Map<String, ColumnType> columnTypes = new HashMap<String, ColumnType>();
        // Types are keyed by column name, so the checks below do not depend on column order.
        for (long i = 0; i < 12; i++) {
            columnTypes.put(table.getColumnName(i), table.getColumnType(i));
        }

        columnIndices = new HashMap<String, Long>();
        for (String fieldName : getFieldNames()) {
            long index = table.getColumnIndex(fieldName);
            // getColumnIndex returns -1 for a name the table does not have.
            if (index == -1) {
                throw new RealmMigrationNeededException(transaction.getPath(), "Field '" + fieldName + "' not found for type RCoupon");
            }
            columnIndices.put(fieldName, index);
        }

        // All twelve positions are assigned before any type check, so a later type failure leaves
        // them already pointing at this table's columns.
        INDEX_ID = table.getColumnIndex("id");
        INDEX_NAME = table.getColumnIndex("name");
        INDEX_TYPE = table.getColumnIndex("type");
        INDEX_TYPETEXT = table.getColumnIndex("typeText");
        INDEX_IMAGE = table.getColumnIndex("image");
        INDEX_IMAGETHUMB = table.getColumnIndex("imageThumb");
        INDEX_DESCRIPTION = table.getColumnIndex("description");
        INDEX_MESSAGE = table.getColumnIndex("message");
        INDEX_COUPONURL = table.getColumnIndex("couponURL");
        INDEX_EXPIRES = table.getColumnIndex("expires");
        INDEX_NEXTDELIVERYDATE = table.getColumnIndex("nextDeliveryDate");
        INDEX_DELIVERED = table.getColumnIndex("delivered");

        if (!columnTypes.containsKey("id")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'id'");
        }
        if (columnTypes.get("id") != ColumnType.INTEGER) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'long' for field 'id'");
        }
        // The primary key must be exactly the "id" column; a table keyed elsewhere, or not at all,
        // fails here.
        if (table.getPrimaryKey() != table.getColumnIndex("id")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Primary key not defined for field 'id'");
        }
        if (!table.hasSearchIndex(table.getColumnIndex("id"))) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Index not defined for field 'id'");
        }
        if (!columnTypes.containsKey("name")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'name'");
        }
        if (columnTypes.get("name") != ColumnType.STRING) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'String' for field 'name'");
        }
        if (!columnTypes.containsKey("type")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'type'");
        }
        if (columnTypes.get("type") != ColumnType.INTEGER) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'int' for field 'type'");
        }
        if (!columnTypes.containsKey("typeText")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'typeText'");
        }
        if (columnTypes.get("typeText") != ColumnType.STRING) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'String' for field 'typeText'");
        }
        if (!columnTypes.containsKey("image")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'image'");
        }
        if (columnTypes.get("image") != ColumnType.STRING) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'String' for field 'image'");
        }
        if (!columnTypes.containsKey("imageThumb")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'imageThumb'");
        }
        if (columnTypes.get("imageThumb") != ColumnType.STRING) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'String' for field 'imageThumb'");
        }
        if (!columnTypes.containsKey("description")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'description'");
        }
        if (columnTypes.get("description") != ColumnType.STRING) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'String' for field 'description'");
        }
        if (!columnTypes.containsKey("message")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'message'");
        }
        if (columnTypes.get("message") != ColumnType.STRING) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'String' for field 'message'");
        }
        if (!columnTypes.containsKey("couponURL")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'couponURL'");
        }
        if (columnTypes.get("couponURL") != ColumnType.STRING) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'String' for field 'couponURL'");
        }
        if (!columnTypes.containsKey("expires")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'expires'");
        }
        // Each date column must be DATE; an "expires" column stored as INTEGER, for example, fails
        // here.
        if (columnTypes.get("expires") != ColumnType.DATE) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'Date' for field 'expires'");
        }
        if (!columnTypes.containsKey("nextDeliveryDate")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'nextDeliveryDate'");
        }
        if (columnTypes.get("nextDeliveryDate") != ColumnType.DATE) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'Date' for field 'nextDeliveryDate'");
        }
        if (!columnTypes.containsKey("delivered")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'delivered'");
        }
        // delivered is checked last, so any earlier mismatch is the one reported.
        if (columnTypes.get("delivered") != ColumnType.BOOLEAN) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'boolean' for field 'delivered'");
        }
    }

    /**
     * Same name that initTable and validateTable use.
     */
    public static String getTableName() {
        return "class_RCoupon";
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
     * that a null string is stored as "". Dates are read as milliseconds since the epoch.
     */
    public static RCoupon createOrUpdateUsingJsonObject(Realm realm, JSONObject json, boolean update)
        throws JSONException {
        // For example, {"id":9,"name":null,"delivered":true} with update set and a row 9 present
        // stores "" in name, sets delivered to true and leaves every other column as it was.
        RCoupon obj = null;
        if (update) {
            Table table = realm.getTable(RCoupon.class);
            long pkColumnIndex = table.getPrimaryKey();
            // org.json's isNull is true for a missing "id" as well as a null one, so such input
            // always creates a new row even with update set.
            if (!json.isNull("id")) {
                // The id is read as a long here and in setId below, so the lookup key and the
                // stored key are the same value.
                long rowIndex = table.findFirstLong(pkColumnIndex, json.getLong("id"));
                if (rowIndex != -1L) {
                    obj = new RCouponRealmProxy();
                    obj.realm = realm;
                    // The proxy points at the found row, so every setter below writes into it.
                    obj.row = table.getUncheckedRow(rowIndex);
                }
            }
        }
        // Reached when update is false or no row matched; the new row is created without a key,
        // which setId then sets if the JSON has one.
        if (obj == null) {
            obj = realm.createObject(RCoupon.class);
        }
        // On a matched row this writes the same key back.
        if (!json.isNull("id")) {
            obj.setId((long) json.getLong("id"));
        }
        // has() comes first: a missing "name" leaves the column alone, while "name": null stores
        // "".
        if (json.has("name")) {
            if (json.isNull("name")) {
                obj.setName("");
            } else {
                obj.setName((String) json.getString("name"));
            }
        }
        // An absent or null type is skipped; org.json's getInt throws JSONException for a value it
        // cannot read as a number.
        if (!json.isNull("type")) {
            obj.setType((int) json.getInt("type"));
        }
        if (json.has("typeText")) {
            if (json.isNull("typeText")) {
                obj.setTypeText("");
            } else {
                obj.setTypeText((String) json.getString("typeText"));
            }
        }
        if (json.has("image")) {
            if (json.isNull("image")) {
                obj.setImage("");
            } else {
                obj.setImage((String) json.getString("image"));
            }
        }
        if (json.has("imageThumb")) {
            if (json.isNull("imageThumb")) {
                obj.setImageThumb("");
            } else {
                obj.setImageThumb((String) json.getString("imageThumb"));
            }
        }
        if (json.has("description")) {
            if (json.isNull("description")) {
                obj.setDescription("");
            } else {
                obj.setDescription((String) json.getString("description"));
            }
        }
        if (json.has("message")) {
            if (json.isNull("message")) {
                obj.setMessage("");
            } else {
                obj.setMessage((String) json.getString("message"));
            }
        }
        if (json.has("couponURL")) {
            if (json.isNull("couponURL")) {
                obj.setCouponURL("");
            } else {
                obj.setCouponURL((String) json.getString("couponURL"));
            }
        }
        // The value is read as milliseconds since the epoch: "expires": 86400000 stores a date one
        // day after the epoch.
        if (!json.isNull("expires")) {
            obj.setExpires(new Date(json.getLong("expires")));
        }
        if (!json.isNull("nextDeliveryDate")) {
            obj.setNextDeliveryDate(new Date(json.getLong("nextDeliveryDate")));
        }
        // A missing or null delivered flag leaves the column as it is.
        if (!json.isNull("delivered")) {
            obj.setDelivered((boolean) json.getBoolean("delivered"));
        }
        return obj;
    }

    /**
     * Always creates a new row and never looks up an existing id. Keys it does not recognise are
     * skipped.
     */
    public static RCoupon createUsingJsonStream(Realm realm, JsonReader reader)
        throws IOException {
        // The row exists from this point on, before any value has been read from the stream.
        RCoupon obj = realm.createObject(RCoupon.class);
        // The reader must sit at the opening brace of an object; endObject below consumes the
        // matching close.
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("id")) {
                if (reader.peek() != JsonToken.NULL) {
                    obj.setId((long) reader.nextLong());
                } else {
                    // skipValue consumes the null so the loop can read the next key; the id column
                    // keeps the new row's starting value.
                    reader.skipValue();
                }
            } else if (name.equals("name")) {
                if (reader.peek() != JsonToken.NULL) {
                    obj.setName((String) reader.nextString());
                } else {
                    // A null string is consumed and stored as "", the same as in the JSONObject
                    // path.
                    reader.skipValue();
                    obj.setName("");
                }
            } else if (name.equals("type")) {
                if (reader.peek() != JsonToken.NULL) {
                    obj.setType((int) reader.nextInt());
                } else {
                    reader.skipValue();
                }
            } else if (name.equals("typeText")) {
                if (reader.peek() != JsonToken.NULL) {
                    obj.setTypeText((String) reader.nextString());
                } else {
                    reader.skipValue();
                    obj.setTypeText("");
                }
            } else if (name.equals("image")) {
                if (reader.peek() != JsonToken.NULL) {
                    obj.setImage((String) reader.nextString());
                } else {
                    reader.skipValue();
                    obj.setImage("");
                }
            } else if (name.equals("imageThumb")) {
                if (reader.peek() != JsonToken.NULL) {
                    obj.setImageThumb((String) reader.nextString());
                } else {
                    reader.skipValue();
                    obj.setImageThumb("");
                }
            } else if (name.equals("description")) {
                if (reader.peek() != JsonToken.NULL) {
                    obj.setDescription((String) reader.nextString());
                } else {
                    reader.skipValue();
                    obj.setDescription("");
                }
            } else if (name.equals("message")) {
                if (reader.peek() != JsonToken.NULL) {
                    obj.setMessage((String) reader.nextString());
                } else {
                    reader.skipValue();
                    obj.setMessage("");
                }
            } else if (name.equals("couponURL")) {
                if (reader.peek() != JsonToken.NULL) {
                    obj.setCouponURL((String) reader.nextString());
                } else {
                    reader.skipValue();
                    obj.setCouponURL("");
                }
            } else if (name.equals("expires")) {
                if (reader.peek() != JsonToken.NULL) {
                    // Dates are read as millisecond counts, so 0 gives the epoch itself.
                    obj.setExpires(new Date(reader.nextLong()));
                } else {
                    // A null date is skipped, not stored as the epoch; only copy and update
                    // substitute new Date(0).
                    reader.skipValue();
                }
            } else if (name.equals("nextDeliveryDate")) {
                if (reader.peek() != JsonToken.NULL) {
                    obj.setNextDeliveryDate(new Date(reader.nextLong()));
                } else {
                    reader.skipValue();
                }
            } else if (name.equals("delivered")) {
                if (reader.peek() != JsonToken.NULL) {
                    obj.setDelivered((boolean) reader.nextBoolean());
                } else {
                    reader.skipValue();
                }
            } else {
                // Values of unrecognised keys are consumed whole, including nested objects or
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
    public static RCoupon copyOrUpdate(Realm realm, RCoupon object, boolean update, Map<RealmObject,RealmObjectProxy> cache) {
        // An object whose realm is null, or whose Realm has a different path, goes on to be merged
        // or copied.
        if (object.realm != null && object.realm.getPath().equals(realm.getPath())) {
            return object;
        }
        RCoupon realmObject = null;
        boolean canUpdate = update;
        if (canUpdate) {
            Table table = realm.getTable(RCoupon.class);
            long pkColumnIndex = table.getPrimaryKey();
            // The table is searched by the object's long id; -1 means no row holds it.
            long rowIndex = table.findFirstLong(pkColumnIndex, object.getId());
            if (rowIndex != -1L) {
                realmObject = new RCouponRealmProxy();
                realmObject.realm = realm;
                realmObject.row = table.getUncheckedRow(rowIndex);
                // The source object is mapped to the found row before update writes any field.
                cache.put(object, (RealmObjectProxy) realmObject);
            } else {
                // With no matching row, the update request becomes a plain copy.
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
    public static RCoupon copy(Realm realm, RCoupon newObject, boolean update, Map<RealmObject,RealmObjectProxy> cache) {
        // The row is created with its primary key set from newObject's id, so the setId call two
        // lines down writes the same value again.
        RCoupon realmObject = realm.createObject(RCoupon.class, newObject.getId());
        // The mapping is cached before any field is written.
        cache.put(newObject, (RealmObjectProxy) realmObject);
        realmObject.setId(newObject.getId());
        realmObject.setName(newObject.getName() != null ? newObject.getName() : "");
        realmObject.setType(newObject.getType());
        realmObject.setTypeText(newObject.getTypeText() != null ? newObject.getTypeText() : "");
        realmObject.setImage(newObject.getImage() != null ? newObject.getImage() : "");
        realmObject.setImageThumb(newObject.getImageThumb() != null ? newObject.getImageThumb() : "");
        realmObject.setDescription(newObject.getDescription() != null ? newObject.getDescription() : "");
        realmObject.setMessage(newObject.getMessage() != null ? newObject.getMessage() : "");
        realmObject.setCouponURL(newObject.getCouponURL() != null ? newObject.getCouponURL() : "");
        // A null date becomes new Date(0). A coupon with expires null and a set nextDeliveryDate
        // keeps its delivery date but gets the epoch for expires.
        realmObject.setExpires(newObject.getExpires() != null ? newObject.getExpires() : new Date(0));
        realmObject.setNextDeliveryDate(newObject.getNextDeliveryDate() != null ? newObject.getNextDeliveryDate() : new Date(0));
        realmObject.setDelivered(newObject.isDelivered());
        return realmObject;
    }

    /**
     * The id is not written because the row was found by it.
     */
    static RCoupon update(Realm realm, RCoupon realmObject, RCoupon newObject, Map<RealmObject, RealmObjectProxy> cache) {
        // Every column except id is overwritten, using the same null defaults as copy: "" for
        // strings and the epoch for dates.
        realmObject.setName(newObject.getName() != null ? newObject.getName() : "");
        realmObject.setType(newObject.getType());
        realmObject.setTypeText(newObject.getTypeText() != null ? newObject.getTypeText() : "");
        realmObject.setImage(newObject.getImage() != null ? newObject.getImage() : "");
        realmObject.setImageThumb(newObject.getImageThumb() != null ? newObject.getImageThumb() : "");
        realmObject.setDescription(newObject.getDescription() != null ? newObject.getDescription() : "");
        realmObject.setMessage(newObject.getMessage() != null ? newObject.getMessage() : "");
        realmObject.setCouponURL(newObject.getCouponURL() != null ? newObject.getCouponURL() : "");
        realmObject.setExpires(newObject.getExpires() != null ? newObject.getExpires() : new Date(0));
        realmObject.setNextDeliveryDate(newObject.getNextDeliveryDate() != null ? newObject.getNextDeliveryDate() : new Date(0));
        realmObject.setDelivered(newObject.isDelivered());
        return realmObject;
    }

    @Override
    public String toString() {
        // The getters would fail on an invalid row, so a fixed text is returned without reading
        // it.
        if (!isValid()) {
            return "Invalid object";
        }
        // Fields print in column order, and each date appears in the form produced by
        // Date.toString.
        StringBuilder stringBuilder = new StringBuilder("RCoupon = [");
        stringBuilder.append("{id:");
        stringBuilder.append(getId());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{name:");
        stringBuilder.append(getName());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{type:");
        stringBuilder.append(getType());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{typeText:");
        stringBuilder.append(getTypeText());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{image:");
        stringBuilder.append(getImage());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{imageThumb:");
        stringBuilder.append(getImageThumb());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{description:");
        stringBuilder.append(getDescription());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{message:");
        stringBuilder.append(getMessage());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{couponURL:");
        stringBuilder.append(getCouponURL());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{expires:");
        stringBuilder.append(getExpires());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{nextDeliveryDate:");
        stringBuilder.append(getNextDeliveryDate());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{delivered:");
        stringBuilder.append(isDelivered());
        stringBuilder.append("}");
        stringBuilder.append("]");
        return stringBuilder.toString();
    }

    @Override
    public int hashCode() {
        String realmName = realm.getPath();
        String tableName = row.getTable().getName();
        long rowIndex = row.getIndex();

        // The hash comes only from path, table and row index, which matches equals; editing any
        // field leaves it unchanged.
        int result = 17;
        result = 31 * result + ((realmName != null) ? realmName.hashCode() : 0);
        result = 31 * result + ((tableName != null) ? tableName.hashCode() : 0);
        // Folds the 64-bit row index into an int: index 5 gives 5, since its high half is 0.
        result = 31 * result + (int) (rowIndex ^ (rowIndex >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Only the exact proxy class can match, so a plain RCoupon instance never equals a proxy.
        if (o == null || getClass() != o.getClass()) return false;
        RCouponRealmProxy aRCoupon = (RCouponRealmProxy)o;

        String path = realm.getPath();
        String otherPath = aRCoupon.realm.getPath();
        if (path != null ? !path.equals(otherPath) : otherPath != null) return false;

        String tableName = row.getTable().getName();
        String otherTableName = aRCoupon.row.getTable().getName();
        if (tableName != null ? !tableName.equals(otherTableName) : otherTableName != null) return false;

        // Two proxies on the same row of the same table in the same Realm file are equal, whatever
        // they were created from.
        if (row.getIndex() != aRCoupon.row.getIndex()) return false;

        return true;
    }

}
