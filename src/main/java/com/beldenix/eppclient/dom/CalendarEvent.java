package com.beldenix.eppclient.dom;

import android.net.Uri;
import android.provider.CalendarContract;

/**
 * One calendar event as CalendarsManager adds it to the calendar provider and reads it back.
 * "transparency" is the older providers' column; a provider without it is read with the std
 * columns.
 */
public class CalendarEvent
{
	public static final Uri contentCalendarEventsUri_ = CalendarContract.Events.CONTENT_URI;
	public static final String accessLevelColumnName_ = CalendarContract.Events.ACCESS_LEVEL;

	/**
	 * The projection, in the order of the constructor's arguments.
	 */
	public static String[] getAllColumns()
	{
		return new String[] { "_id", "title", "dtstart", "dtend", "eventTimezone", "allDay",
				"eventLocation", "description", "eventStatus", "hasAlarm", accessLevelColumnName_,
				"transparency", "calendar_id" };
	}

	/**
	 * getAllColumns() without "transparency".
	 */
	public static String[] getStdColumns()
	{
		return new String[] { "_id", "title", "dtstart", "dtend", "eventTimezone", "allDay",
				"eventLocation", "description", "eventStatus", "hasAlarm", accessLevelColumnName_,
				"calendar_id" };
	}

	public final long id_;
	public final String title_;
	public final long dateStart_;
	public final long dateEnd_;
	public final String eventTimezone_;
	public final boolean allDay_;
	public final String eventLocation_;
	public final String description_;
	public final int eventStatus_;
	public final boolean hasAlarm_;
	public final int accessLevel_;
	public final int transparency_;
	public final int calendarId_;

	public CalendarEvent(long id, String title, long dateStart, long dateEnd, String eventTimezone,
			boolean allDay, String eventLocation, String description, int eventStatus,
			boolean hasAlarm, int accessLevel, int transparency, int calendarId)
	{
		id_ = id;
		title_ = title;
		dateStart_ = dateStart;
		dateEnd_ = dateEnd;
		eventTimezone_ = eventTimezone;
		allDay_ = allDay;
		eventLocation_ = eventLocation;
		description_ = description;
		eventStatus_ = eventStatus;
		hasAlarm_ = hasAlarm;
		accessLevel_ = accessLevel;
		transparency_ = transparency;
		calendarId_ = calendarId;
	}
}
