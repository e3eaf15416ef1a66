package com.beldenix.eppclient.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;

import com.beldenix.eppclient.dom.CalendarEvent;
import com.beldenix.eppclient.dom.CalendarInfo;
import com.beldenix.eppclient.exception.DeviceRuntimeException;

import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;

//----------------------------------C L A S S--------------------------------
/**
 * Static methods responsible for calendars interaction.
 */
public class CalendarsManager
{
    private CalendarsManager() { super(); }
    //----------------------F I E L D   S E C T I O N----------------------------
    /**
     * Calendar event id column name
     */
    public static final String idColumnName_ = "_id";
    /**
     * <code>true</code> if the platform supports the official calendar API
     * <code>android.provider.CalendarContract</code> (introduced in ICS)
     */
    public static final boolean hasOfficialCalendarApi_
            = Build.VERSION.SDK_INT >= AndroidVersion.iceCreamSandwich_; // after ICS REL
    //--------------------F I E L D   S E C T I O N   E N D----------------------
    //----------------------M E T H O D   S E C T I O N----------------------------
    /**
     * Enumerates the calendars names (accounts) which can be manipulated from the
     * given <code>Context</code>.
     * @throws NullPointerException
     * @throws DeviceRuntimeException
     */
    public static List<CalendarInfo> getCalendarsInfo(Context context)
    //~
    {
        //-------------- entry arguments check ------------------
        Check.Argument.NonNull(context, "context");
        //~
        //-------------- get ContentResolver ---------------------
        // the 3rd party may return the 'null'
        ContentResolver contentResolver
                = Check.Pointer.NonNull(context.getContentResolver(),
                        "3rd party bug: Context.getContentResolver()");
        //~
        Cursor calendarsContentCursor;
        try
        {
            // The column order of CalendarInfo.getColumns() fixes the indices read in the loop
            // below. Reordering that array breaks every getString and getInt call here.
            calendarsContentCursor = contentResolver.query(CalendarInfo.calendarsUri_, CalendarInfo.getColumns(), null, null, null);
        }
        catch (RuntimeException e)
        {
            throw new DeviceRuntimeException("failed to get calendarsContentCursor", e);
        }
        // A query can fail either by throwing or by returning null. Both cases end in
        // DeviceRuntimeException.
        if (calendarsContentCursor == null)
        //~
        {
            throw new DeviceRuntimeException("failed to get calendarsContentCursor");
        }
        Logger.logTrace("found " + calendarsContentCursor.getCount() + " calendar(s)");
        List<CalendarInfo> calendarsInfo;
        calendarsInfo = new LinkedList<CalendarInfo>();
        // Any RuntimeException while reading rows ends the whole listing, so no partial list is
        // returned. The finally block closes the cursor on both paths.
        try
        //!
        {
            while (calendarsContentCursor.moveToNext())
            //!
            {
                String timeZone;
                timeZone = calendarsContentCursor.getString(4);
                if (timeZone == null)
                //!
                {
                    // A null time zone falls back to the default zone's id, such as
                    // "Europe/Berlin".
                    Logger.logWarn("failed to get calendar timezone (calendarsContentCursor.getString(4)); using default");
                    timeZone = Check.Pointer.NonNull(
                            Check.Pointer.NonNull(
                                    TimeZone.getDefault(),
                                    "3rd party bug: TimeZone.getDefault()"
                            ).getID(),
                            "3rd party bug: TimeZone.getDefault().getID()"
                    );
                    //~
                }
                //~
                CalendarInfo calendarInfo = new CalendarInfo(
                        calendarsContentCursor.getLong(0),
                        Check.Pointer.NonNull(
                                calendarsContentCursor.getString(1),
                                "3rd party bug: calendarsContentCursor.getString(1)"
                        ),
                        calendarsContentCursor.getInt(2),
                        calendarsContentCursor.getInt(3) != 0 ? true : false,
                        timeZone,
                        Check.Pointer.NonNull(
                                calendarsContentCursor.getString(5),
                                "3rd party bug: calendarsContentCursor.getString(5)"
                        )
                );
                calendarsInfo.add(calendarInfo);
            }
        }
        catch (RuntimeException e)
        //~
        {
            throw new DeviceRuntimeException("failed to get calendarsInfo", e);
            //~
        }
        finally
        //~
        {
            calendarsContentCursor.close();
        }
        return calendarsInfo;
    }
    /**
     * Inserts an new event to a calendar.
     * <p>
     * If the insert with all the columns fails, it is retried once without the
     * 'transparency' column.
     * @param context The current Android <code>Context</code>
     * @param calendarEvent The calendar event definition to be added
     * @return The new calendar event <code>URI</code> (-:
     * @throws NullPointerException
     * @throws DeviceRuntimeException
     */
    public static Uri addCalendarEvent(Context context, CalendarEvent calendarEvent)
    //~
    {
        //-------------- entry arguments check ------------------
        Check.Argument.NonNull(context, "context");
        Check.Argument.NonNull(calendarEvent, "calendarEvent");
        //-------------- let's go ---------------------------
        ContentValues contentValues = new ContentValues();
        // Std columns
        contentValues.put("title", calendarEvent.title_);
        contentValues.put("dtstart", calendarEvent.dateStart_);
        contentValues.put("dtend", calendarEvent.dateEnd_);
        contentValues.put("eventTimezone", calendarEvent.eventTimezone_);
        // allDay and hasAlarm are stored as 1 or 0. getCalendarsEvents reads any non-zero value
        // back as true.
        contentValues.put("allDay", calendarEvent.allDay_ ? 1 : 0);
        contentValues.put("eventLocation", calendarEvent.eventLocation_);
        contentValues.put("description", calendarEvent.description_);
        contentValues.put("eventStatus", calendarEvent.eventStatus_);
        contentValues.put("hasAlarm", calendarEvent.hasAlarm_ ? 1 : 0);
        contentValues.put(CalendarEvent.accessLevelColumnName_, calendarEvent.accessLevel_);
        // Transparency is the only column that the retries below remove; every other column is
        // sent in both attempts.
        contentValues.put("transparency", calendarEvent.transparency_);
        // Ourself columns
        contentValues.put("calendar_id", calendarEvent.calendarId_);
        Logger.logTrace("contentValues: " + contentValues);
        //-------------- insert ContentProvider ----------------
        ContentResolver contentResolver;
        contentResolver = Check.Pointer.NonNull(context.getContentResolver(),
                "3rd party bug: Context.getContentResolver()");
        //~
        Uri insertedCalendarEventUri = null;
        // The first insert can fail either by throwing or by returning null. Each path retries
        // once without transparency and throws DeviceRuntimeException if the retry also fails.
        try
        //! test all the columns
        {
            insertedCalendarEventUri = contentResolver.insert(CalendarEvent.contentCalendarEventsUri_, contentValues);
            //~
        }
        catch (RuntimeException re)
        //~
        {
            // RuntimeExceptions:
            //            SecurityException: caller does not have permission to access calendar
            //            IllegalArgumentException: column <column name> not found
            Logger.logWarn("failed to insert calendar event with all columns; retry with std columns", re);
            // and retry with std columns...
            // transparency...
            contentValues.remove("transparency");
            try
            //~
            {
                insertedCalendarEventUri = contentResolver.insert(CalendarEvent.contentCalendarEventsUri_, contentValues);
                //~
            }
            catch (RuntimeException re2)
            //~
            {
                throw new DeviceRuntimeException("failed to insert calendar event with std columns; giveup...", re2);
                //~
            }
            if (insertedCalendarEventUri == null)
            //~
            {
                throw new DeviceRuntimeException("failed to insert calendar event with std columns (insert() returned null); giveup...");
            }
        }
        //~
        if (insertedCalendarEventUri == null)
        //!
        {
            // This is reached only when the first insert returned null without throwing. The catch
            // path above either throws or leaves a non-null URI, so a third insert never happens.
            Logger.logWarn("failed to insert calendar event with all columns; (insert() returned null); retry with std columns");
            // and retry with std columns...
            // transparency...
            contentValues.remove("transparency");
            try
            //~
            {
                insertedCalendarEventUri = contentResolver.insert(CalendarEvent.contentCalendarEventsUri_, contentValues);
                //~
            }
            catch (RuntimeException re)
            //~
            {
                throw new DeviceRuntimeException("failed to insert calendar event with std columns; giveup...", re);
                //~
            }
            if (insertedCalendarEventUri == null)
            //~
            {
                throw new DeviceRuntimeException("failed to insert calendar event with std columns (insert() returned null); giveup...");
            }
        }
        // Assert is a no-op; the two retry blocks above are what guarantee a non-null URI here.
        Assert.Expression.True(insertedCalendarEventUri != null, "insertedCalendarEventUri is null");
        //~
        String startMarker = CalendarEvent.contentCalendarEventsUri_.toString() + "/";
        // The result must be the events URI followed by "/" and an id. For example, base + "/42"
        // passes both checks, while base + "/" fails the length check below.
        if (!insertedCalendarEventUri.toString().startsWith(startMarker))
        //~
        {
            throw new DeviceRuntimeException("insertedCalendarEventUri: '"
                    + insertedCalendarEventUri.toString()
                    + "' does not start with startMarker: '" + startMarker + "'");
        }
        if (insertedCalendarEventUri.toString().length() <= startMarker.length())
        //~
        {
            // This is a plain RuntimeException, not DeviceRuntimeException, so a catch limited to
            // DeviceRuntimeException does not stop it.
            throw new RuntimeException("insertedCalendarEventUri: '"
                    + insertedCalendarEventUri.toString()
                    + "'; no calendar event id added (appended)");
            //~
        }
        return insertedCalendarEventUri;
        //-------------- end (let's go) ---------------------------
    }
    /**
     * Removes a calendar event.
     * @param calendarEventId Calendar event identifier
     * @return <code>true</code> if the calendar event exists so it was really removed
     * @throws NullPointerException
     */
    public static boolean removeCalendarEvent(Context context, long calendarEventId)
    //~
    {
        boolean removed = false;
        //-------------- entry arguments check ------------------
        Check.Argument.NonNull(context, "context");
        //~

        //-------------- remove ContentProvider ----------------
        ContentResolver contentResolver;
        contentResolver = Check.Pointer.NonNull(
                context.getContentResolver(),
                "3rd party bug: Context.getContentResolver()");
        // The id is bound as a selection argument, not concatenated into the selection. A
        // RuntimeException thrown by delete is not wrapped and propagates unchanged.
        String selection = CalendarsManager.idColumnName_ + "=?";

        //~
        int numDeleted = contentResolver.delete(
                CalendarEvent.contentCalendarEventsUri_,
                selection,
                new String[]{String.valueOf(calendarEventId)});
        //~
        if (numDeleted < 1)
        //~
        {
            // Zero deleted rows returns false with an error log and no exception.
            Logger.logError("no calendar event removed; calendarEventId: "
                    + calendarEventId
                    + "; numDeleted: " + numDeleted
            );
            removed = false;
        }
        else
        {
            if (numDeleted > 1)
            //~
            {
                // More than one deleted row still counts as removed; the count is only logged.
                Logger.logWarn("multiple calendar events removed; calendarEventId: "
                        + calendarEventId
                        + "; numDeleted: " + numDeleted);
                //~
                removed = true;
            }
            else
            {
                if (numDeleted == 1)
                //~
                {
                    removed = true;
                }
                // Assert is a no-op; the numDeleted >= 1 branch already guarantees removed is
                // true.
                Assert.Expression.True(removed == true);
                Logger.logDebug("one calendar event removed; calendarEventId: "
                        + calendarEventId);
                //~
            }
        }
        //-------------- end (let's go) ---------------------------
        return removed;
    }
    /**
     * Enumerates the calendars events which can be manipulated from the
     * given <code>context</code>.
     * <p>
     * If the query with all the columns fails, it is retried once with the std
     * columns.
     * @param context
     * @return <code>list of calendar events</code>
     * @throws NullPointerException
     * @throws DeviceRuntimeException
     */
    public static List<CalendarEvent> getCalendarsEvents(Context context)
    //~
    {
        //-------------- entry arguments check ------------------
        Check.Argument.NonNull(context, "context");
        //~
        //-------------- get ContentResolver ---------------------
        // the 3rd party may return the 'null'
        ContentResolver contentResolver = Check.Pointer.NonNull(context.getContentResolver(),
                "3rd party bug: Context.getContentResolver()");
        // This flag decides how indices 11 and 12 are read in the loop. With all columns, 11 is an
        // extra value and 12 the last one. Otherwise 11 is the last one and the extra value
        // becomes 0.
        boolean getAllColumns = false;
        Cursor calendarsEventsContentCursor;
        try
        //~
        {
            calendarsEventsContentCursor = contentResolver.query(CalendarEvent.contentCalendarEventsUri_, CalendarEvent.getAllColumns(), null, null, null);
            getAllColumns = true;
        }
        catch (RuntimeException re)
        //~
        {
            // RuntimeExceptions:
            //            SecurityException: caller does not have permission to access calendar
            //            IllegalArgumentException: column <column name> not found
            Logger.logWarn("failed to get calendarsEventsContentCursor with all columns; retry with std columns", re);
            // The std-columns query can also fail by throwing or by returning null. Either way the
            // method gives up with DeviceRuntimeException.
            try
            //~
            {
                calendarsEventsContentCursor = contentResolver.query(CalendarEvent.contentCalendarEventsUri_, CalendarEvent.getStdColumns(), null, null, null);
            }
            catch (RuntimeException re2)
            //~
            {
                throw new DeviceRuntimeException("failed to get calendarsEventsContentCursor with std columns; giveup...", re2);
            }
            if (calendarsEventsContentCursor == null)
            //~
            {
                throw new DeviceRuntimeException("got null calendarsEventsContentCursor with std columns; giveup...");
            }
        }
        //~
        if (calendarsEventsContentCursor == null)
        //!
        {
            // This is reached when the all-columns query returned null without throwing, and it
            // retries once with the std columns.
            Logger.logWarn("got null calendarsEventsContentCursor with all columns; retry with std columns");
            getAllColumns = false;
            try
            //~
            {
                calendarsEventsContentCursor = contentResolver.query(CalendarEvent.contentCalendarEventsUri_, CalendarEvent.getStdColumns(), null, null, null);
            }
            catch (RuntimeException re)
            //~
            {
                throw new DeviceRuntimeException("failed to get calendarsEventsContentCursor with std columns; giveup...", re);
            }
            if (calendarsEventsContentCursor == null)
            //~
            {
                throw new DeviceRuntimeException("got null calendarsEventsContentCursor with std columns; giveup...");
            }
        }
        //~
        Assert.Expression.True(calendarsEventsContentCursor != null, "calendarsEventsContentCursor is null");
        //~
        Logger.logTrace("found " + calendarsEventsContentCursor.getCount() + " calendar events");
        List<CalendarEvent> calendarsEvents
                = new LinkedList<CalendarEvent>();
        try
        {
            // The indices follow the order of getAllColumns() or getStdColumns(). Because index 11
            // is read in both cases, the std projection needs at least 12 columns.
            while (calendarsEventsContentCursor.moveToNext())
            {
                CalendarEvent calendarEvent =
                        new CalendarEvent(
                                calendarsEventsContentCursor.getLong(0),
                                Check.Pointer.NonNull(
                                        calendarsEventsContentCursor.getString(1),
                                        "3rd party bug: calendarsEventsContentCursor.getString(1)"
                                ),
                                calendarsEventsContentCursor.getLong(2),
                                calendarsEventsContentCursor.getLong(3),
                                Check.Pointer.NonNull(
                                        calendarsEventsContentCursor.getString(4),
                                        "3rd party bug: calendarsEventsContentCursor.getString(4)"
                                ),
                                calendarsEventsContentCursor.getInt(5) != 0 ? true : false,
                                calendarsEventsContentCursor.getString(6),
                                calendarsEventsContentCursor.getString(7),
                                calendarsEventsContentCursor.getInt(8),
                                calendarsEventsContentCursor.getInt(9) != 0 ? true : false,
                                calendarsEventsContentCursor.getInt(10),
                                getAllColumns ? calendarsEventsContentCursor.getInt(11) : 0,
                                getAllColumns ? calendarsEventsContentCursor.getInt(12) : calendarsEventsContentCursor.getInt(11)
                        );
                //~
                calendarsEvents.add(calendarEvent);
            }
        }
        catch (RuntimeException e)
        {
            throw new DeviceRuntimeException("failed to get calendarsEvents", e);
            //~
        }
        finally
        {
            // The cursor is closed whether the loop finishes or throws.
            calendarsEventsContentCursor.close();
        }
        //-------------- end (let's go) -----------------
        return calendarsEvents;
    }
    //----------------M E T H O D   S E C T I O N   E N D----------------------
}
//-----------------------C L A S S   E N D------------------------------------
