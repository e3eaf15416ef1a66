/*
 * Keeps a local SQLite table of beacon sightings, each row pairing a beacon's uuid, major, minor,
 * rssi and distance with the location it was seen at. Callers write WelbeZo objects through
 * insertBeacon or insertBeacons, read them all back with getAllBeacons, and remove them by row id.
 * The dbid field ties an object to its row, with -1 marking one that has no row yet. Each write or
 * delete method opens the writable database and closes it before returning.
 */
package com.welbezo.service.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.welbezo.model.web.GeoLocation;
import com.welbezo.model.web.WelbeZo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class BeaconsDb extends SQLiteOpenHelper {

	private static final String TAG = "BeaconsDb";
	
	// Database Version
	private static final int DATABASE_VERSION = 3;
 
    // Database Name
    private static final String DATABASE_NAME = "OnyxBeaconDb1";
    
    /*
	 * Beacon table constants
	 */
	private static final String TABLE_BEACONS = "Beacons";
	
	/**
	 * _id is the autoincrementing primary key that getAllBeacons copies into WelbeZo.dbid and that
	 * the delete methods match against.
	 */
	private static final String KEY_ID = "_id";
	
	private static final String KEY_BEACON_UUID = "uuid";
	private static final String KEY_BEACON_MAJOR = "major";
	private static final String KEY_BEACON_MINOR = "minor";
	private static final String KEY_BEACON_RSSI = "rssi";
	private static final String KEY_BEACON_DISTANCE = "distance";
	
	/**
	 * Location columns are filled from the WelbeZo's location object, so each row records where
	 * the beacon was observed.
	 */
	private static final String KEY_LOCATION_LAT = "lat";
	private static final String KEY_LOCATION_LNG = "lng";
	private static final String KEY_LOCATION_ACCURACY = "accuracy";
	private static final String KEY_LOCATION_PROVIDER = "provider";
	private static final String KEY_LOCATION_ALTITUDE = "altitude";
	private static final String KEY_LOCATION_SPEED = "speed";
	
	
		 
	//Create beacons table
	private static final String CREATE_TABLE_BEACONS = "CREATE TABLE Beacons("
	+ KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
	+ KEY_BEACON_UUID + " TEXT NULL," + KEY_BEACON_MAJOR + " INTEGER NULL, " + KEY_BEACON_MINOR + " INTEGER NULL, " + KEY_BEACON_RSSI + " INTEGER NULL, " + KEY_BEACON_DISTANCE + " REAL NULL, " + KEY_LOCATION_LAT + " REAL NULL, " + KEY_LOCATION_LNG + " REAL NULL, " + KEY_LOCATION_ACCURACY + " REAL NULL, " + KEY_LOCATION_PROVIDER + " TEXT NULL, " + KEY_LOCATION_ALTITUDE + " REAL NULL, " + KEY_LOCATION_SPEED + " REAL NULL )"; 
	
	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	/**
	 * Nothing is opened here; SQLiteOpenHelper creates or upgrades the database on the first
	 * getWritableDatabase or getReadableDatabase call.
	 */
	public BeaconsDb(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}


	@Override
	public void onCreate(SQLiteDatabase db) {
		// Create the beacons (Beacons ) table
		db.execSQL(CREATE_TABLE_BEACONS);		
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.v(TAG, "Upgrade Beacons db");
		// Raising DATABASE_VERSION discards every stored sighting: the table is dropped and
		// rebuilt empty rather than migrated.
		db.execSQL("DROP TABLE IF EXISTS "+TABLE_BEACONS);
		onCreate(db);		
	}
	
	/**
	 * Inserts only beacons whose dbid is -1; objects already read from the table are skipped. The
	 * dbid of an inserted object is not set afterwards, so passing the same list again inserts
	 * those beacons a second time. Each beacon's location must be set, since its fields are read
	 * directly.
	 */
	public void insertBeacons(ArrayList<WelbeZo> beacons){
		SQLiteDatabase db = this.getWritableDatabase();
		// One ContentValues is reused across the loop; every pass puts all eleven keys, so each
		// insert carries only the current beacon's values.
		ContentValues values = new ContentValues();
		
		for(WelbeZo bc: beacons){
			if(bc.dbid == -1){
				values.put(KEY_BEACON_UUID, bc.uuid);
				values.put(KEY_BEACON_MAJOR, bc.major);
				values.put(KEY_BEACON_MINOR, bc.minor);
				values.put(KEY_BEACON_RSSI, bc.rssi);
				values.put(KEY_BEACON_DISTANCE, bc.distance);
				values.put(KEY_LOCATION_LAT, bc.location.lat);
				values.put(KEY_LOCATION_LNG, bc.location.lng);
				values.put(KEY_LOCATION_ACCURACY, bc.location.accuracy);
				values.put(KEY_LOCATION_PROVIDER, bc.location.provider);
				values.put(KEY_LOCATION_ALTITUDE, bc.location.altitude);
				values.put(KEY_LOCATION_SPEED, bc.location.speed);
				db.insert(TABLE_BEACONS, null, values); 
			}
		}
		
		db.close();
	}
	
	/**
	 * Returns the new row id, or -1 if SQLite reports an insert error; unlike insertBeacons it
	 * inserts regardless of bc.dbid and does not store the id back on bc.
	 */
	public long insertBeacon(WelbeZo bc){
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(KEY_BEACON_UUID, bc.uuid);
		values.put(KEY_BEACON_MAJOR, bc.major);
		values.put(KEY_BEACON_MINOR, bc.minor);
		values.put(KEY_BEACON_RSSI, bc.rssi);
		values.put(KEY_BEACON_DISTANCE, bc.distance);
		values.put(KEY_LOCATION_LAT, bc.location.lat);
		values.put(KEY_LOCATION_LNG, bc.location.lng);
		values.put(KEY_LOCATION_ACCURACY, bc.location.accuracy);
		values.put(KEY_LOCATION_PROVIDER, bc.location.provider);
		values.put(KEY_LOCATION_ALTITUDE, bc.location.altitude);
		values.put(KEY_LOCATION_SPEED, bc.location.speed);
		long beaconId = db.insert(TABLE_BEACONS, null, values);
		db.close();
		return beaconId;
	}
	
	/**
	 * Rebuilds a WelbeZo with a fresh GeoLocation for every row, in whatever order SQLite returns
	 * them since the query has no ORDER BY; an empty table gives an empty list, not null.
	 */
	public ArrayList<WelbeZo> getAllBeacons(){
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor c = db.rawQuery("SELECT * FROM "+ TABLE_BEACONS, null);
		ArrayList<WelbeZo> beacons = new  ArrayList<WelbeZo>();
		while(c.moveToNext()){
			long beaconId = c.getLong(c.getColumnIndexOrThrow(KEY_ID));
			int beaconMajor = c.getInt(c.getColumnIndexOrThrow(KEY_BEACON_MAJOR));
			int beaconMinor = c.getInt(c.getColumnIndexOrThrow(KEY_BEACON_MINOR));
			String beaconUUID = c.getString(c.getColumnIndexOrThrow(KEY_BEACON_UUID));
			int rssi = c.getInt(c.getColumnIndexOrThrow(KEY_BEACON_RSSI));
			double beaconDistance = c.getDouble(c.getColumnIndexOrThrow(KEY_BEACON_DISTANCE));
			double lat = c.getDouble(c.getColumnIndexOrThrow(KEY_LOCATION_LAT));
			double lng = c.getDouble(c.getColumnIndexOrThrow(KEY_LOCATION_LNG));
			// Accuracy and speed are stored as REAL but read as float, so they come back at float
			// precision.
			float accuracy = c.getFloat(c.getColumnIndexOrThrow(KEY_LOCATION_ACCURACY));
			String provider = c.getString(c.getColumnIndexOrThrow(KEY_LOCATION_PROVIDER));
			double altitude =  c.getDouble(c.getColumnIndexOrThrow(KEY_LOCATION_ALTITUDE));
			float speed = c.getFloat(c.getColumnIndexOrThrow(KEY_LOCATION_SPEED));
			
			WelbeZo bc = new WelbeZo();
			bc.dbid = beaconId;
			bc.uuid = beaconUUID;
			bc.rssi = rssi;
			bc.major = beaconMajor;
			bc.minor = beaconMinor;
			bc.distance = beaconDistance;
			GeoLocation loc = new GeoLocation();
			loc.lat = lat;
			loc.lng = lng;
			loc.accuracy = accuracy;
			loc.provider = provider;
			loc.altitude = altitude;
			loc.speed = speed;
			bc.location = loc;
			
			beacons.add(bc);			
			Log.v(TAG, "From db -> BeaconId = "+beaconId + " UUID = "+beaconUUID + " Rssi = "+rssi+ " Major = "+beaconMajor+ " Minor = "+beaconMinor+ " Accuracy = "+beaconDistance
					+ " Latitude = "+lat+ " Longitude = "+lng+ " Accuracy = "+accuracy+ " Provider = "+provider+ " Altitude = "+altitude+ " Speed = "+speed);		
		}
		c.close();
		
		return beacons;
	}
	
	/**
	 * Deletes the row whose _id equals id; an id with no matching row changes nothing.
	 */
	public void deleteBeacon(long id){
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(TABLE_BEACONS, KEY_ID + "=?", new String[] {Long.toString(id)});
		db.close();
	}
	
	/**
	 * Deletes only beacons that carry a row id; objects with dbid -1 were never stored and are
	 * skipped.
	 */
	public void deleteBeacons(ArrayList<WelbeZo> beacons){
		SQLiteDatabase db = this.getWritableDatabase();
		for(WelbeZo bc:beacons){
			if(bc.dbid != -1){
				db.delete(TABLE_BEACONS, KEY_ID + "=?", new String[] {Long.toString(bc.dbid)});
			}
		}
		db.close();
	}

}
