package com.beldenix.eppclient.dom;

import android.net.Uri;
import android.provider.CalendarContract;

/**
 * One calendar as CalendarsManager.getCalendarsInfo reads it from the calendar provider.
 */
public class CalendarInfo
{
	public static final Uri calendarsUri_ = CalendarContract.Calendars.CONTENT_URI;

	/**
	 * The projection, in the order of the constructor's arguments.
	 */
	public static String[] getColumns()
	{
		return new String[] {
				CalendarContract.Calendars._ID,
				CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
				CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL,
				CalendarContract.Calendars.VISIBLE,
				CalendarContract.Calendars.CALENDAR_TIME_ZONE,
				CalendarContract.Calendars.OWNER_ACCOUNT };
	}

	public final long id_;
	public final String name_;
	public final int accessLevel_;
	public final boolean visible_;
	public final String timezone_;
	public final String ownerAccount_;

	public CalendarInfo(long id, String name, int accessLevel, boolean visible, String timezone, String ownerAccount)
	{
		id_ = id;
		name_ = name;
		accessLevel_ = accessLevel;
		visible_ = visible;
		timezone_ = timezone;
		ownerAccount_ = ownerAccount;
	}
}
