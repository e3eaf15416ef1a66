/*
 * Records coupon metric events in an Events table and reads them back either as CouponMetrics or
 * as lighter EventEntity objects. createEvent writes one CouponMetrics as a row, storing its date
 * as a formatted string and its beacon's identifiers when a beacon is attached. The two read
 * methods parse that string back with the same dateFormat, so the write and read formats must stay
 * identical. Reads return every row, or null instead of a list when any stored date fails to
 * parse.
 */
package com.welbezo.service.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.welbezo.model.analytics.CouponMetrics;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

/**
 * Stores coupon metric events in the WelbeZoDb database, a separate file from the one BeaconsDb
 * uses.
 */
public class EventsDb extends SQLiteOpenHelper {
	private static final String TAG = "EventsDb";
	// Database Version
	private static final int DATABASE_VERSION = 3;
 
    // Database Name
    private static final String DATABASE_NAME = "WelbeZoDb";
    
    /*
	 * Event table constants
	 */
	private static final String TABLE_EVENTS = "Events";
	
	/**
	 * _id autoincrements; getAllEventsAsCouponMetrics hands it back through setDbid and
	 * deleteEvent matches against it.
	 */
	private static final String KEY_ID = "_id";
	
	private static final String KEY_DATE = "date";
	private static final String KEY_TRIGGER_ID = "triggerid";
	/**
	 * The event column holds the coupon action id and contentid holds the coupon id, as
	 * createEvent maps them.
	 */
	private static final String KEY_EVENT_ID = "event";
	private static final String KEY_CONTENT_ID = "contentid";
	/**
	 * Beacon columns allow NULL because an event need not have a beacon attached.
	 */
	private static final String KEY_BEACON_UUID = "uuid";
	private static final String KEY_BEACON_MAJOR = "major";
	private static final String KEY_BEACON_MINOR = "minor";
		 
	//Create events table
	private static final String CREATE_TABLE_EVENTS = "CREATE TABLE Events("
	+ KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
	+ KEY_DATE + " TEXT NOT NULL, " + KEY_TRIGGER_ID + " INTEGER NULL, " + KEY_EVENT_ID + " INTEGER NOT NULL, " + KEY_CONTENT_ID + " INTEGER NOT NULL, " + KEY_BEACON_MAJOR 
	+ " INTEGER NULL, " + KEY_BEACON_MINOR + " INTEGER NULL, " +  KEY_BEACON_UUID + " TEXT NULL)"; 
	
	/**
	 * Second precision only: milliseconds in a CouponMetrics date are dropped on write, so a date
	 * read back can be up to a second earlier than the one stored.
	 */
	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	public EventsDb(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}


	@Override
	public void onCreate(SQLiteDatabase db) {
		// Create the events (Events ) table
		db.execSQL(CREATE_TABLE_EVENTS);		
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
	}
	
	/**
	 * Returns the new row id, or -1 on an insert error. cm.getDate() is formatted directly, so it
	 * must be set; the date, action id and coupon id fill NOT NULL columns.
	 */
	public long createEvent(CouponMetrics cm){
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(KEY_DATE, dateFormat.format(cm.getDate()));
		values.put(KEY_TRIGGER_ID, cm.getTriggerid());
		values.put(KEY_EVENT_ID, cm.getCouponActionId());
		values.put(KEY_CONTENT_ID, cm.getCouponId());
		// Without a beacon the three beacon columns are left out of the values and stored as NULL.
		if(cm.getBeacon() != null){
			values.put(KEY_BEACON_MAJOR, cm.getBeacon().major);
			values.put(KEY_BEACON_MINOR, cm.getBeacon().minor);
			values.put(KEY_BEACON_UUID, cm.getBeacon().uuid);
		}
		long event_id = db.insert(TABLE_EVENTS, null, values);
		db.close();
		return event_id;
	}
	
	
	/**
	 * Rebuilds a CouponMetrics per row. A date string that does not match dateFormat aborts the
	 * loop, and the method then returns null rather than the rows read so far, so callers must
	 * check for null.
	 */
	public ArrayList<CouponMetrics> getAllEventsAsCouponMetrics(){
		SQLiteDatabase db = this.getReadableDatabase();
		String selectQuery = "SELECT * FROM "+ TABLE_EVENTS;
		Cursor c = db.rawQuery(selectQuery, null);
		ArrayList<CouponMetrics> events = new  ArrayList<CouponMetrics>();
		
		try{
			while(c.moveToNext()){
				long eventId = c.getLong(c.getColumnIndexOrThrow(KEY_ID));
				String eventDate = c.getString(c.getColumnIndexOrThrow(KEY_DATE));
				int eventTriggerId = c.getInt(c.getColumnIndexOrThrow(KEY_TRIGGER_ID));
				int eventCouponActionId = c.getInt(c.getColumnIndexOrThrow(KEY_EVENT_ID));
				int eventCouponId = c.getInt(c.getColumnIndexOrThrow(KEY_CONTENT_ID));
				int beaconMajor = c.getInt(c.getColumnIndexOrThrow(KEY_BEACON_MAJOR));
				int beaconMinor = c.getInt(c.getColumnIndexOrThrow(KEY_BEACON_MINOR));
				String beaconUUID = c.getString(c.getColumnIndexOrThrow(KEY_BEACON_UUID));
				
				CouponMetrics cm = new CouponMetrics(eventCouponId, eventCouponActionId, beaconMajor, beaconMinor, beaconUUID);
				cm.setDbid(eventId);
				cm.setDate(dateFormat.parse(eventDate));
				cm.setTriggerid(eventTriggerId);
				
				events.add(cm);	//add the newly created couponmetrics obj to the arraylist
				
				Log.v(TAG, "From db -> EventId = "+eventId + " eventDate = "+eventDate + " eventTriggerId = "+eventTriggerId+ " eventCouponActionId = "+eventCouponActionId+ " eventCouponId = "+eventCouponId
						+ " beaconMajor = "+beaconMajor+ " beaconMinor = "+beaconMinor+ " beaconUUID = "+beaconUUID);		
			}
			c.close();
		}catch(ParseException pe){
			events = null;
		}
		
		return events;
	}
	
	/**
	 * Builds EventEntity objects, which have no beacon fields; the beacon columns are read only
	 * for the log line. A date that fails to parse makes this return null, as in
	 * getAllEventsAsCouponMetrics.
	 */
	public ArrayList<EventEntity> getAllEvents(){
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor c = db.rawQuery("SELECT * FROM "+ TABLE_EVENTS, null);
		ArrayList<EventEntity> events = new  ArrayList<EventEntity>();
		try{
			while(c.moveToNext()){
				long eventId = c.getLong(c.getColumnIndexOrThrow(KEY_ID));
				String eventDate = c.getString(c.getColumnIndexOrThrow(KEY_DATE));
				int eventTriggerId = c.getInt(c.getColumnIndexOrThrow(KEY_TRIGGER_ID));
				int eventCouponActionId = c.getInt(c.getColumnIndexOrThrow(KEY_EVENT_ID));
				int eventCouponId = c.getInt(c.getColumnIndexOrThrow(KEY_CONTENT_ID));
				int beaconMajor = c.getInt(c.getColumnIndexOrThrow(KEY_BEACON_MAJOR));
				int beaconMinor = c.getInt(c.getColumnIndexOrThrow(KEY_BEACON_MINOR));
				String beaconUUID = c.getString(c.getColumnIndexOrThrow(KEY_BEACON_UUID));
	
				EventEntity eventEntity = new EventEntity(eventId, dateFormat.parse(eventDate), eventTriggerId, eventCouponActionId, eventCouponId);
				events.add(eventEntity);
				
				Log.v(TAG, "From db -> EventId = "+eventId + " eventDate = "+eventDate + " eventTriggerId = "+eventTriggerId+ " eventCouponActionId = "+eventCouponActionId+ " eventCouponId = "+eventCouponId
						+ " beaconMajor = "+beaconMajor+ " beaconMinor = "+beaconMinor+ " beaconUUID = "+beaconUUID);		
			}
			c.close();
		}catch(ParseException pe){
			events = null;
		}
		
		return events;
	}
	
	/**
	 * Removes the row with this _id; an unknown id deletes nothing.
	 */
	public void deleteEvent(long id){
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(TABLE_EVENTS, KEY_ID + "=?", new String[] {Long.toString(id)});
	}
}
