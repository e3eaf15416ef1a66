/*
 * Handles package-removal broadcasts and acts only when a package is fully uninstalled, not when
 * it is replaced. If the removed package is the one named in the scanner file, it asks the SDK
 * service to rebind a scanner. Otherwise it deletes that package's rows from the scanner's
 * "regions" content provider.
 */
package com.syvibex.service.receivers;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.syvibex.provider.IBeaconContract;
import com.syvibex.utils.LogUtils;
import com.syvibex.utils.ServiceUtils;

/**
 * Listens for other applications being uninstalled.
 */
public class AppBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// EXTRA_REPLACING is true during an update. Requiring it false and EXTRA_DATA_REMOVED true
		// below limits the work to a real uninstall.
		boolean replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
		boolean dataRemove = intent.getBooleanExtra(Intent.EXTRA_DATA_REMOVED,
				false);

		String scannerPN = ServiceUtils.getScannerPackageName(context);
		// This builds the same authority as ServiceUtils.getContentUri, so rows written through
		// that URI are the ones deleted here.
		Uri BASE_CONTENT_URI = Uri.parse("content://" + scannerPN.concat(".provider"));
		Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath("regions").build();

		// For a URI such as "package:com.example.app", the scheme-specific part is
		// "com.example.app".
		String packageName = intent.getData().getEncodedSchemeSpecificPart();

		if (!replacing && dataRemove) {
			if(packageName.equals(ServiceUtils.loadPackageName())){
				// the recorded scanner app was removed: ask the SDK service to rebind the scanner
				ServiceUtils.initOnyxSDK(context, packageName);
			}else{
				String[] selectionArgs = { packageName };
				ContentResolver cr = context.getContentResolver();
				// The package name is passed as a bound selection argument, so only rows whose
				// package column equals it exactly are removed.
				int rowsDeleted = cr.delete(CONTENT_URI,
						IBeaconContract.Regions.COLUMN_PACKAGE_NAME + " = ?",
						selectionArgs);
				if (rowsDeleted > 0) {
					LogUtils.LOG("Application "
							+ packageName
							+ "is uninstalling and records deleted from DB.");
				}
			}
		}
	}
}
