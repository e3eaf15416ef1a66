/*
 * Holds one row of the regions table as plain fields. load reads a Cursor row into the package
 * name, id, mode and a Region built from UUID, unique id and optional major and minor, and
 * toContentValues writes the row back through IBeaconContract.Regions. Monitor state is read only
 * for rows in monitor mode. Equality and hash cover id, package name, region and mode, but not the
 * monitor state.
 */
package com.syvibex.dto;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.BaseColumns;

import com.syvibex.MonitorState;
import com.syvibex.Region;
import com.syvibex.provider.IBeaconContract;

public class RegionDTO
{
	/**
	 * Ten seconds, written as 10 * 1000 milliseconds.
	 */
	public static final long INSIDE_EXPIRATION_MILLIS = 10 * 1000;

	public String packageName;
	public String id;

	public int mode;
	public Region region;
	public MonitorState monitorState;

	public ContentValues toContentValues()
	{
		return IBeaconContract.Regions.toContentValues(packageName, mode, region);
	}

	public RegionDTO()
	{
	}

	public RegionDTO(Cursor cursor)
	{
		load(cursor);
	}

	/**
	 * Expects the cursor to sit on a row that has every regions column. Major and minor stay null
	 * when their column is SQL NULL, so a region with no major reads back as null rather than 0.
	 */
	public void load(Cursor cursor)
	{
		id = cursor.getString(cursor.getColumnIndex(BaseColumns._ID));
		packageName = cursor.getString(cursor.getColumnIndex(IBeaconContract.Regions.COLUMN_PACKAGE_NAME));
		mode = cursor.getInt(cursor.getColumnIndex(IBeaconContract.Regions.COLUMN_MODE));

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
		region = new Region(uniqueId, proximityUUID, major, minor);
		
		// Only monitor rows carry inside state. For other modes monitorState is left as it was,
		// which is null on a new object.
		if (mode == IBeaconContract.Regions.MODE_MONITOR)
		{
			// Only a stored 1 counts as inside, and any other value reads as outside.
			boolean isInside = cursor.getInt(cursor.getColumnIndex(IBeaconContract.Regions.COLUMN_IS_INSIDE)) == 1 ? true : false;
			long lastSeenTime = cursor.getLong(cursor.getColumnIndex(IBeaconContract.Regions.COLUMN_LAST_SEEN_TIME));
			monitorState = new MonitorState(isInside, lastSeenTime); 
		}
	}

	/**
	 * monitorState is left out, so two rows for the same region compare equal whatever their
	 * inside flag or last-seen time.
	 */
	@Override
	public boolean equals(Object o)
	{
		if (this == o)
		{
			return true;
		}
		if (o == null || getClass() != o.getClass())
		{
			return false;
		}

		RegionDTO regionDTO = (RegionDTO) o;

		if (mode != regionDTO.mode)
		{
			return false;
		}
		if (id != null ? !id.equals(regionDTO.id) : regionDTO.id != null)
		{
			return false;
		}
		if (packageName != null ? !packageName.equals(regionDTO.packageName) : regionDTO.packageName != null)
		{
			return false;
		}
		if (region != null ? !region.equals(regionDTO.region) : regionDTO.region != null)
		{
			return false;
		}

		return true;
	}

	@Override
	public int hashCode()
	{
		int result = id != null ? id.hashCode() : 0;
		result = 31 * result + (packageName != null ? packageName.hashCode() : 0);
		result = 31 * result + (region != null ? region.hashCode() : 0);
		result = 31 * result + mode;
		return result;
	}
}
