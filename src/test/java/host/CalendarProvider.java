/*
 * Keeps in-memory calendars and events tables behind the ContentProvider API. onCreate fixes each
 * table's allowed columns and gives it an empty row list. query, insert and delete all pass
 * through table, which reads the table from the URI's first path segment and rejects any column
 * outside its list. Row ids come from one counter shared by both tables, so an id is unique across
 * the provider and never reused after a delete.
 */
package host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays the device's calendar provider (CalendarContract's authority), which Robolectric does not
 * serve: it keeps the rows of its calendars and events tables in memory, with today's columns,
 * refuses a column it does not have (the older providers' "transparency" among them), gives each
 * new row the next _id and deletes by "column=?". Register it with
 * Robolectric.setupContentProvider(CalendarProvider.class, CalendarContract.AUTHORITY).
 */
public class CalendarProvider extends ContentProvider {
    private final Map<String, List<String>> columns = new LinkedHashMap<>();
    private final Map<String, List<ContentValues>> rows = new LinkedHashMap<>();
    /**
     * Starts at 1 and only grows, so even across tables no id is handed out twice.
     */
    private long nextId = 1;

    @Override
    public boolean onCreate() {
        columns.put("calendars", Arrays.asList("_id", "calendar_displayName", "calendar_access_level", "visible",
                "calendar_timezone", "ownerAccount"));
        columns.put("events", Arrays.asList("_id", "calendar_id", "title", "dtstart", "dtend", "eventTimezone", "allDay",
                "eventLocation", "description", "eventStatus", "hasAlarm", "accessLevel", "availability"));
        for (String table : columns.keySet()) {
            rows.put(table, new ArrayList<ContentValues>());
        }
        return true;
    }

    /**
     * Only calendars and events are set up, so the URI's first path segment must be one of them.
     */
    private String table(Uri uri, Iterable<String> used) {
        String table = uri.getPathSegments().get(0);
        for (String column : used) {
            if (!columns.get(table).contains(column)) {
                throw new IllegalArgumentException("Invalid column " + column);
            }
        }
        return table;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Selection, arguments and sort order play no part: every row of the table comes back in
        // insertion order, projected on the requested columns. A column a row never had reads as
        // null.
        String table = table(uri, Arrays.asList(projection));
        MatrixCursor cursor = new MatrixCursor(projection);
        for (ContentValues row : rows.get(table)) {
            Object[] values = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                values[i] = row.get(projection[i]);
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The values are checked against the table's columns before they are copied. _id is then
        // set from the counter, overwriting any _id passed in: an insert into events and then one
        // into calendars get ids 1 and 2.
        String table = table(uri, values.keySet());
        ContentValues row = new ContentValues(values);
        row.put("_id", nextId++);
        rows.get(table).add(row);
        return ContentUris.withAppendedId(uri, row.getAsLong("_id"));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Only the form column=? is read. The column is whatever precedes =?, and the first
        // argument is compared as a string, so "_id=?" with "3" removes the row whose _id is 3.
        // The count removed is returned.
        String column = selection.substring(0, selection.indexOf("=?"));
        List<ContentValues> tableRows = rows.get(table(uri, Arrays.asList(column)));
        int before = tableRows.size();
        tableRows.removeIf(row -> selectionArgs[0].equals(row.getAsString(column)));
        return before - tableRows.size();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Any update throws, so a test fails at once if the app tries one.
        throw new UnsupportedOperationException("the app does not update calendars");
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
