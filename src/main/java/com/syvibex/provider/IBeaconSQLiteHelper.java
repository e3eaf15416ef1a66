/*
 * Creates and opens the local SQLite database that holds the regions table. SQLiteOpenHelper calls
 * onCreate when the database file is first made, and onCreate runs the CREATE TABLE statement
 * built from the IBeaconContract column names. It calls onUpgrade when DATABASE_VERSION rises
 * above the stored version.
 */
package com.syvibex.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.syvibex.provider.IBeaconContract.Regions;

public class IBeaconSQLiteHelper extends SQLiteOpenHelper
{
	private static final String TYPE_PRIMARY_KEY = " PRIMARY KEY ";
	private static final String TYPE_PRIMARY_KEY_INTEGER_AUTOINCREMENT = " INTEGER PRIMARY KEY autoincrement";
	private static final String TYPE_PRIMARY_KEY_INTEGER = " INTEGER PRIMARY KEY ";
	private static final String TYPE_PRIMARY_KEY_TEXT = " TEXT PRIMARY KEY ";
	private static final String TYPE_TEXT = " TEXT";
	private static final String TYPE_INTEGER = " INTEGER";
	private static final String COMMA_SEP = ", ";
	private static final String CREATE_TABLE = "CREATE TABLE ";

	/**
	 * Gives _id a TEXT primary key, which matches the package-dot-unique-id keys from
	 * toContentValues. Major, minor, is_inside, last_seen_time and mode are INTEGER columns.
	 */
	private static final String SQL_CREATE_REGIONS =
			CREATE_TABLE + Regions.TABLE_NAME +
					" (" +
					Regions._ID + TYPE_PRIMARY_KEY_TEXT + COMMA_SEP +
					Regions.COLUMN_PACKAGE_NAME + TYPE_TEXT + COMMA_SEP +
					Regions.COLUMN_UNIQUE_ID + TYPE_TEXT + COMMA_SEP +
					Regions.COLUMN_PROXIMITY_UUID + TYPE_TEXT + COMMA_SEP +
					Regions.COLUMN_MAJOR + TYPE_INTEGER + COMMA_SEP +
					Regions.COLUMN_MINOR + TYPE_INTEGER + COMMA_SEP +
					Regions.COLUMN_IS_INSIDE + TYPE_INTEGER + COMMA_SEP +
					Regions.COLUMN_LAST_SEEN_TIME + TYPE_INTEGER + COMMA_SEP +
					Regions.COLUMN_MODE + TYPE_INTEGER +
					")";

	private static final String SQL_DELETE_REGIONS =
			"DROP TABLE IF EXISTS " + Regions.TABLE_NAME;

	public static final String DATABASE_NAME = "welbezo.db";
	public static final int DATABASE_VERSION = 1;

	public IBeaconSQLiteHelper(Context context)
	{
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		db.execSQL(SQL_CREATE_REGIONS);
	}

	/**
	 * Drops the table and recreates it, so every stored region row is lost on a version change.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		db.execSQL(SQL_DELETE_REGIONS);
		onCreate(db);
	}
}
