/*
 * Serves the region table to other code through a content provider. onCreate builds the URI
 * matcher for this package's authority. query, update and delete run through Selection, which
 * narrows a single-row URI to its _id, and insert is an upsert keyed on _id. Every write notifies
 * observers of the URI, and query registers its cursor for those notifications, so open cursors
 * learn of changes.
 */
package com.syvibex.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;

import java.util.Arrays;

/**
 * The regions that client packages range and monitor, at content://<package>.provider/regions
 * (all rows, ID_REGIONS) and content://<package>.provider/regions/<_id> (one row, ID_REGION), kept
 * in IBeaconSQLiteHelper's table. An insert of a row whose _id is already there updates it, so
 * asking again for a region keeps its inside state.
 */
public class IBeaconProvider extends ContentProvider
{
	/**
	 * These are the MIME types getType returns for the collection URI and for the single-row URI.
	 */
	private static final String TYPE_REGIONS = "vnd.android.cursor.dir/vnd.syvibex.region";
	private static final String TYPE_REGION = "vnd.android.cursor.item/vnd.syvibex.region";

	private IBeaconSQLiteHelper mHelper;
	private UriMatcher mUriMatcher;

	@Override
	public boolean onCreate()
	{
		mHelper = new IBeaconSQLiteHelper(getContext());
		// URIs under any other authority match nothing, so the methods below reject them.
		String authority = getContext().getPackageName() + ".provider";
		mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		mUriMatcher.addURI(authority, IBeaconContract.PATH_APPS_REGIONS, IBeaconContract.ID_REGIONS);
		mUriMatcher.addURI(authority, IBeaconContract.PATH_APPS_REGIONS + "/*", IBeaconContract.ID_REGION);
		return true;
	}

	@Override
	public String getType(Uri uri)
	{
		switch (mUriMatcher.match(uri))
		{
			case IBeaconContract.ID_REGIONS:
				return TYPE_REGIONS;
			case IBeaconContract.ID_REGION:
				return TYPE_REGION;
			default:
				return null;
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		Selection where = new Selection(uri, selection, selectionArgs);
		// Selection throws IllegalArgumentException for an unknown URI before the database is
		// opened.
		Cursor cursor = mHelper.getReadableDatabase().query(IBeaconContract.Regions.TABLE_NAME, projection, where.selection, where.args, null, null, sortOrder);
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		// Only the collection URI takes inserts; the new row's id comes from the values, not from
		// the URI.
		if (mUriMatcher.match(uri) != IBeaconContract.ID_REGIONS)
		{
			throw new IllegalArgumentException("Unknown uri: " + uri);
		}
		// The caller must put _id in values: it keys both the update and the returned URI.
		String id = values.getAsString(BaseColumns._ID);
		SQLiteDatabase db = mHelper.getWritableDatabase();
		// The update runs first and the insert only when no row had this _id, so an existing row
		// keeps its columns that are not in values; {_id r1, uuid} on an existing r1 changes only
		// uuid.
		if (db.update(IBeaconContract.Regions.TABLE_NAME, values, BaseColumns._ID + " = ?", new String[] {id}) == 0)
		{
			db.insertOrThrow(IBeaconContract.Regions.TABLE_NAME, null, values);
		}
		getContext().getContentResolver().notifyChange(uri, null);
		// For example, .../regions with id r1 gives .../regions/r1.
		return Uri.withAppendedPath(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		Selection where = new Selection(uri, selection, selectionArgs);
		int count = mHelper.getWritableDatabase().update(IBeaconContract.Regions.TABLE_NAME, values, where.selection, where.args);
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		Selection where = new Selection(uri, selection, selectionArgs);
		int count = mHelper.getWritableDatabase().delete(IBeaconContract.Regions.TABLE_NAME, where.selection, where.args);
		// Observers are told even when no row was changed.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	/**
	 * The caller's selection, narrowed to the row's _id for an ID_REGION uri.
	 */
	private class Selection
	{
		final String selection;
		final String[] args;

		Selection(Uri uri, String selection, String[] selectionArgs)
		{
			switch (mUriMatcher.match(uri))
			{
				case IBeaconContract.ID_REGIONS:
					this.selection = selection;
					this.args = selectionArgs;
					break;
				case IBeaconContract.ID_REGION:
					// The caller's selection is bracketed so that an OR in it cannot bypass the id
					// test: a = 1 OR b = 2 becomes (a = 1 OR b = 2) AND _id = ?.
					this.selection = selection == null ? BaseColumns._ID + " = ?" : "(" + selection + ") AND " + BaseColumns._ID + " = ?";
					String[] args = selectionArgs == null ? new String[0] : selectionArgs;
					// copyOf makes a new array one element longer, so the caller's array is left
					// as it was; args ['1'] with uri .../regions/7 give ['1', '7'].
					this.args = Arrays.copyOf(args, args.length + 1);
					this.args[args.length] = uri.getLastPathSegment();
					break;
				default:
					throw new IllegalArgumentException("Unknown uri: " + uri);
			}
		}
	}
}
