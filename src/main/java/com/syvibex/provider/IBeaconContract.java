/*
 * Names the regions table and its columns, and converts between that table and Region objects.
 * from rebuilds a Region from a cursor row, and toContentValues builds the row to write for a
 * package, mode and region. The two mode values tell monitoring rows from ranging rows.
 */
package com.syvibex.provider;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.BaseColumns;

import com.syvibex.Region;

public class IBeaconContract
{
	public static final String PATH_APPS_REGIONS = "regions";

	public static abstract class Regions implements BaseColumns
	{
		public static final int MODE_MONITOR = 1;
		public static final int MODE_RANGE = 2;

		public static String TABLE_NAME = PATH_APPS_REGIONS;
		public static String COLUMN_PACKAGE_NAME = "package_name";
		public static String COLUMN_PROXIMITY_UUID = "proximity_uuid";
		public static String COLUMN_UNIQUE_ID = "unique_id";
		public static String COLUMN_MAJOR = "major";
		public static String COLUMN_MINOR = "minor";
		public static String COLUMN_MODE = "mode";
		public static String COLUMN_IS_INSIDE = "is_inside";
		public static String COLUMN_LAST_SEEN_TIME = "last_seen_time";

		/**
		 * Reads only the region columns and leaves the package, mode and monitor columns aside. A
		 * null major or minor column gives null rather than 0.
		 */
		public static Region from(Cursor cursor)
		{
			String proximityUUID = cursor.getString(cursor.getColumnIndex(IBeaconContract.Regions.COLUMN_PROXIMITY_UUID));
			String uniqueId = cursor.getString(cursor.getColumnIndex(IBeaconContract.Regions.COLUMN_UNIQUE_ID));
			Integer major = null;
			int majorColumn = cursor.getColumnIndex(IBeaconContract.Regions.COLUMN_MAJOR);
			if (!cursor.isNull(majorColumn))
			{
				major = cursor.getInt(majorColumn);
			}
			Integer minor = null;
			int minorColumn = cursor.getColumnIndex(IBeaconContract.Regions.COLUMN_MINOR);
			if (!cursor.isNull(minorColumn))
			{
				minor = cursor.getInt(minorColumn);
			}
			return new Region(uniqueId, proximityUUID, major, minor);
		}


		/**
		 * Writes no is_inside or last_seen_time values, so rows built here leave those columns
		 * unset.
		 */
		public static ContentValues toContentValues(String packageName, int mode, Region region)
		{
			ContentValues contentValues = new ContentValues();
			// The key joins package and unique id, so package "pkg.a" with region "door" gives
			// "pkg.a.door". The helper makes _id the text primary key, so one package can hold
			// only one row per unique id.
			contentValues.put(BaseColumns._ID, packageName + "." + region.getUniqueId());
			contentValues.put(COLUMN_PACKAGE_NAME, packageName);
			contentValues.put(COLUMN_PROXIMITY_UUID, region.getProximityUuid());
			contentValues.put(COLUMN_UNIQUE_ID, region.getUniqueId());
			// Writes an explicit SQL NULL so that the readers' isNull checks give back a null
			// major.
			if (region.getMajor() == null)
			{
				contentValues.putNull(IBeaconContract.Regions.COLUMN_MAJOR);
			}
			else
			{
				contentValues.put(IBeaconContract.Regions.COLUMN_MAJOR, region.getMajor());
			}
			if (region.getMinor() == null)
			{
				contentValues.putNull(IBeaconContract.Regions.COLUMN_MINOR);
			}
			else 
			{
				contentValues.put(IBeaconContract.Regions.COLUMN_MINOR, region.getMinor());
			}
			contentValues.put(IBeaconContract.Regions.COLUMN_MODE, mode);
			return contentValues;
		}
	}

	public final static int ID_REGION = 1;
	public final static int ID_REGIONS = 11;
}
