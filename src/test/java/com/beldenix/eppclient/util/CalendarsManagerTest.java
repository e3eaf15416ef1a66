/*
 * Checks CalendarsManager against a calendar content provider registered under the platform's
 * calendar authority. Calendars are inserted through the resolver, and the manager's listings,
 * additions and removals are compared with the stored rows. A subclass that returns a null cursor
 * for any query naming transparency covers reading events without that column. The last tests
 * cover a device with no provider and null arguments.
 */
package com.beldenix.eppclient.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;

import com.beldenix.eppclient.dom.CalendarEvent;
import com.beldenix.eppclient.dom.CalendarInfo;
import com.beldenix.eppclient.exception.DeviceRuntimeException;

import host.CalendarProvider;
import host.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class CalendarsManagerTest {
    private final Device device = new Device();

    /**
     * Builds one fixed event in which only the calendar id varies, so the assertions can compare
     * against the same title, end time, location, alarm and access values.
     */
    private static CalendarEvent meeting(int calendarId) {
        return new CalendarEvent(0, "Review", 1000L, 2000L, "UTC", false, "Room 4", "quarterly",
                CalendarContract.Events.STATUS_CONFIRMED, true, CalendarContract.Events.ACCESS_PRIVATE, 1, calendarId);
    }

    @Test
    public void eventsAreAddedListedAndRemovedInTheDevicesCalendar() {
        // Must run before the first resolver call; without a provider, reads fail as the third
        // test shows.
        Robolectric.setupContentProvider(CalendarProvider.class, CalendarContract.AUTHORITY);
        ContentValues calendar = new ContentValues();
        calendar.put("calendar_displayName", "Work");
        calendar.put("calendar_access_level", CalendarContract.Calendars.CAL_ACCESS_OWNER);
        calendar.put("visible", 1);
        calendar.put("ownerAccount", "jane@example.org");
        // The provider's new id is the last segment of the returned row URI, for example 1 from a
        // URI ending in /1.
        long calendarId = Long.parseLong(device.app.getContentResolver()
                .insert(CalendarContract.Calendars.CONTENT_URI, calendar).getLastPathSegment());

        List<CalendarInfo> calendars = CalendarsManager.getCalendarsInfo(device.app);
        assertEquals(1, calendars.size());
        assertEquals("Work", calendars.get(0).name_);
        assertEquals(calendarId, calendars.get(0).id_);
        assertTrue(calendars.get(0).visible_);
        assertEquals("jane@example.org", calendars.get(0).ownerAccount_);
        // The inserted row sets no timezone, and the listed calendar reports the JVM default.
        assertEquals(TimeZone.getDefault().getID(), calendars.get(0).timezone_);

        Uri added = CalendarsManager.addCalendarEvent(device.app, meeting((int) calendarId));
        List<CalendarEvent> events = CalendarsManager.getCalendarsEvents(device.app);
        assertEquals(1, events.size());
        CalendarEvent event = events.get(0);
        // The listed event's id is the one the provider assigned on insert, parsed from the URI
        // addCalendarEvent returned.
        assertEquals(Long.parseLong(added.getLastPathSegment()), event.id_);
        assertEquals("Review", event.title_);
        assertEquals(2000L, event.dateEnd_);
        assertEquals("Room 4", event.eventLocation_);
        assertTrue(event.hasAlarm_);
        assertEquals(CalendarContract.Events.ACCESS_PRIVATE, event.accessLevel_);
        assertEquals(calendarId, event.calendarId_);
        assertEquals(0, event.transparency_); // the provider has no such column: added and read without it

        assertTrue(CalendarsManager.removeCalendarEvent(device.app, event.id_));
        assertTrue(CalendarsManager.getCalendarsEvents(device.app).isEmpty());
        // A second removal of the same id deletes nothing and returns false.
        assertFalse(CalendarsManager.removeCalendarEvent(device.app, event.id_));
    }

    /** An older provider that answers null, instead of refusing, for a column it does not have. */
    public static class NullForUnknownColumns extends CalendarProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Any projection without transparency goes to the normal provider, so only the query
            // asking for that column gets no cursor.
            return Arrays.asList(projection).contains("transparency") ? null : super.query(uri, projection, selection, selectionArgs, sortOrder);
        }
    }

    @Test
    public void eventsAreReadWithTheStdColumnsWhereAllColumnsGiveNoCursor() {
        Robolectric.setupContentProvider(NullForUnknownColumns.class, CalendarContract.AUTHORITY);
        // No calendar row is inserted first, yet the event is read back with calendar id 7.
        CalendarsManager.addCalendarEvent(device.app, meeting(7));
        List<CalendarEvent> events = CalendarsManager.getCalendarsEvents(device.app);
        assertEquals(1, events.size());
        assertEquals(7, events.get(0).calendarId_);
        assertEquals(0, events.get(0).transparency_);
    }

    @Test
    public void withoutACalendarProviderReadingFailsAsADeviceError() {
        // Both readers fail as DeviceRuntimeException when no provider answers the authority.
        assertThrows(DeviceRuntimeException.class, () -> CalendarsManager.getCalendarsInfo(device.app));
        assertThrows(DeviceRuntimeException.class, () -> CalendarsManager.getCalendarsEvents(device.app));
    }

    @Test
    public void missingArgumentsAreRefused() {
        // A null event or a null context is refused with NullPointerException.
        assertThrows(NullPointerException.class, () -> CalendarsManager.addCalendarEvent(device.app, null));
        assertThrows(NullPointerException.class, () -> CalendarsManager.getCalendarsInfo(null));
    }
}
