package com.beldenix.eppclient;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

import com.beldenix.eppclient.util.Check;
import com.beldenix.eppclient.util.Logger;

public class ActivityBase extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Logger.logDebug("creating ActivityBase");
		super.onCreate(savedInstanceState);
		
		try {
			// Window features must be requested before any content is set, so both requests come
			// before setContentView. The left icon is tried only when the custom title is refused.
			boolean customTitleSupported = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
			boolean leftIconSupported = false;
			if (!customTitleSupported) leftIconSupported = requestWindowFeature(Window.FEATURE_LEFT_ICON);
			setContentView(R.layout.main);
			if (customTitleSupported) {
				Logger.logInfo("FEATURE_CUSTOM_TITLE supported");
				// The custom title layout can be installed only after setContentView has built the
				// window decor.
				Check.Pointer.NonNull(getWindow(), "getWindow()").setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_bar);
			}
			else {
				Logger.logWarn("FEATURE_CUSTOM_TITLE not supported");
				if (leftIconSupported) {
					Logger.logInfo("FEATURE_LEFT_ICON supported");
					setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.launcher_icon);
				}
				else {
					Logger.logWarn("FEATURE_LEFT_ICON not supported");
				}
			}
		}
		catch (RuntimeException exc) {
			// A failure is only logged, and the activity stays open, possibly with no title.
			Logger.logRuntimeError("onCreate() failed", exc);
		}
	}	
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}	
	
	@Override
	protected void onStop() {
		super.onStop();
	}	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}	
}
