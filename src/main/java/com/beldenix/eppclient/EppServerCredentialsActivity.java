package com.beldenix.eppclient;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;

import com.beldenix.eppclient.util.Check;
import com.beldenix.eppclient.util.Logger;

/**
 * Collects an EPP id, a one-time code and an optional employee value. On OK they go back to the
 * caller as extras on RESULT_OK. Any failure or cancel returns RESULT_CANCELED.
 */
public class EppServerCredentialsActivity extends ActivityBase {
	/**
	 * These keys are how the caller reads the result extras, so they must match on both sides.
	 */
	public static final String INTENT_EXTRA_EPP_ID_KEY = "com.beldenix.eppclient.intent.extra.EppIdKey";
	public static final String INTENT_EXTRA_OTC_KEY = "com.beldenix.eppclient.intent.extra.OtcKey";
	public static final String INTENT_EXTRA_EMPLOYEE_KEY = "com.beldenix.eppclient.intent.extra.EmployeeKey";

	private EditText eppIdEditText;
	private EditText otcEditText;
	private EditText employeeEditText;
	private Button okButton;
	private Button cancelButton;
	
	public EppServerCredentialsActivity() {
		Logger.logDebug("EppServerCredentialsActivity ctor");
		eppIdEditText = null;
		otcEditText = null;
		employeeEditText = null;
		okButton = null;
		cancelButton = null;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Logger.logDebug("creating EppServerCredentialsActivity");
		super.onCreate(savedInstanceState);
		
		// This replaces the layout ActivityBase set. The title features requested there stay in
		// effect.
		try {
			// content
			setContentView(R.layout.server_credentials_activity);
			
			eppIdEditText = Check.Pointer.NonNull((EditText)findViewById(R.id.eppIdEditText), "3rd party bug: findViewById() failed for R.id.eppIdEditText");
			otcEditText = Check.Pointer.NonNull((EditText)findViewById(R.id.otcEditText), "3rd party bug: findViewById() failed for R.id.otcEditText");
			employeeEditText = Check.Pointer.NonNull((EditText)findViewById(R.id.employeeEditText), "3rd party bug: findViewById() failed for R.id.employeeEditText");
			
			// ok button
			okButton = Check.Pointer.NonNull((Button)findViewById(R.id.okButton), "3rd party bug: findViewById() failed for R.id.okButton");
			Check.Pointer.NonNull(okButton).setOnClickListener(okClickListener_);	
			// Both required fields start empty, so OK starts disabled until the watchers see text
			// in each.
			Check.Pointer.NonNull(okButton).setEnabled(false);
			
			// cancel button
			cancelButton = Check.Pointer.NonNull((Button)findViewById(R.id.cancelButton), "3rd party bug: findViewById() failed for R.id.cancelButton");
			Check.Pointer.NonNull(cancelButton).setOnClickListener(cancelClickListener_);	
			
			// change listener
			Check.Pointer.NonNull(eppIdEditText).addTextChangedListener(new TextWatcher() {	
				// Both watchers apply the same rule: EPP id and code must be non-empty. The
				// employee field has no watcher because it never gates OK.
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					boolean enable = 
						Check.Pointer.NonNull(eppIdEditText).getText().toString().length() > 0 && 
						Check.Pointer.NonNull(otcEditText).getText().toString().length() > 0;
					Check.Pointer.NonNull(okButton).setEnabled(enable);
				}
				
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

				public void afterTextChanged(Editable s) {}	
			});
			
			Check.Pointer.NonNull(otcEditText).addTextChangedListener(new TextWatcher() {	
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					boolean enable = 
						Check.Pointer.NonNull(eppIdEditText).getText().toString().length() > 0 && 
						Check.Pointer.NonNull(otcEditText).getText().toString().length() > 0;
					Check.Pointer.NonNull(okButton).setEnabled(enable);
				}
				
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

				public void afterTextChanged(Editable s) {}	
			});
		}
		catch (RuntimeException exc) {
			Logger.logRuntimeError("onCreate() failed", exc);
			// A half-wired form is never shown. Setup failure closes the activity as cancelled.
			setResult(Activity.RESULT_CANCELED);
			finish();
		}
	}
	
	@Override
	protected void onStart() {
		Logger.logDebug("starting EppServerCredentialsActivity");
		super.onStart();
	}
	
	@Override
	protected void onRestart() {
		Logger.logDebug("restarting EppServerCredentialsActivity");
		super.onRestart();
	}

	@Override
	protected void onResume() {
		Logger.logDebug("resuming EppServerCredentialsActivity");
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		Logger.logDebug("pausing EppServerCredentialsActivity");
		super.onPause();
	}	
	
	@Override
	protected void onStop() {
		Logger.logDebug("stopping EppServerCredentialsActivity");
		super.onStop();
	}	
	
	@Override
	protected void onDestroy() {
		Logger.logDebug("destroying EppServerCredentialsActivity");
		super.onDestroy();
	}		
	
	private OnClickListener okClickListener_ = new OnClickListener() {
		public void onClick(View v) {
			try {
				// The values are written onto the intent that started this activity and handed
				// back through setResult.
				Intent intent = getIntent();
				if (intent == null) {
					Logger.logDeviceRuntimeError("got null intent");
					setResult(Activity.RESULT_CANCELED);
					finish();
				}
				else {
					// This repeats the rule that enables OK. If the check throws, the catch below
					// returns RESULT_CANCELED.
					String eppId = Check.Container.NonNullOrEmpty(Check.Pointer.NonNull(eppIdEditText).getText().toString(), "eppIdEditText.getText().toString()");
					String otc = Check.Container.NonNullOrEmpty(Check.Pointer.NonNull(otcEditText).getText().toString(), "otcEditText.getText().toString()");
					// The employee value is passed through even when empty.
					String employee = employeeEditText.getText().toString();
					// Only the EPP id is logged, not the code.
					Logger.logInfo("Sending EPP Srv credentials to MainActivity; eppId: " + eppId);
					intent.putExtra(INTENT_EXTRA_EPP_ID_KEY, eppId);
					intent.putExtra(INTENT_EXTRA_OTC_KEY, otc);
					intent.putExtra(INTENT_EXTRA_EMPLOYEE_KEY, employee);
					setResult(Activity.RESULT_OK, intent);
					finish();
				}
			}
			catch (RuntimeException exc) {
				Logger.logRuntimeError("okClickListener_ onClick() failed", exc);
				setResult(Activity.RESULT_CANCELED);
				finish();
			}
		}
	};
	
	private OnClickListener cancelClickListener_ = new OnClickListener() {
		public void onClick(View v) {
			Logger.logWarn("User cancelled EppServerCredentials");	
			setResult(Activity.RESULT_CANCELED);
			finish();
		}
	};	
}
