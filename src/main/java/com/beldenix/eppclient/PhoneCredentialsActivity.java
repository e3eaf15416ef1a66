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
import com.beldenix.eppclient.util.DeviceInfo;
import com.beldenix.eppclient.util.Logger;
import com.beldenix.eppclient.util.Settings;

/**
 * Asks for a user name and phone number and returns them as extras with RESULT_OK. A failure or
 * cancel returns RESULT_CANCELED.
 */
public class PhoneCredentialsActivity extends ActivityBase {
	public static final String INTENT_EXTRA_USER_NAME_KEY = "com.beldenix.eppclient.intent.extra.UserNameKey";
	public static final String INTENT_EXTRA_PHONE_NUMBER_KEY = "com.beldenix.eppclient.intent.extra.PhoneNumberKey";

	private EditText userNameEditText;
	private EditText phoneNumberEditText;
	private Button okButton;
	private Button cancelButton;
	
	public PhoneCredentialsActivity() {
		Logger.logDebug("PhoneCredentialsActivity ctor");
		userNameEditText = null;
		phoneNumberEditText = null;
		okButton = null;
		cancelButton = null;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Logger.logDebug("creating PhoneCredentialsActivity");
		super.onCreate(savedInstanceState);
		
		try {
			// content
			setContentView(R.layout.phone_credentials_activity);
			
			// user name
			userNameEditText = Check.Pointer.NonNull((EditText)findViewById(R.id.userNameEditText), "3rd party bug: findViewById() failed for R.id.userNameEditText");
			Settings settings = new Settings(this);
			String userName = settings.getUserName();
			// The Settings.unknown_ placeholder is shown as an empty field, so the user must type
			// a real name.
			if (userName.equals(Settings.unknown_)) userName = "";
			Check.Pointer.NonNull(userNameEditText).setText(userName);
			
			// phone number
			phoneNumberEditText = Check.Pointer.NonNull((EditText)findViewById(R.id.phoneNumberEditText), "3rd party bug: findViewById() failed for R.id.phoneNumberEditText");
			DeviceInfo deviceInfo = new DeviceInfo(this);
			String phoneNumber = deviceInfo.getPhoneNumber();
			// A device number equal to the placeholder counts as unavailable and is shown empty.
			if (phoneNumber.equals(Settings.unknown_)) phoneNumber = "";
			Check.Pointer.NonNull(phoneNumberEditText).setText(phoneNumber);
			// A number the device supplies is shown read-only. The field can be edited only when
			// the device gave none.
			Check.Pointer.NonNull(phoneNumberEditText).setEnabled(phoneNumber.length() == 0 ? true : false);
			
			// ok button
			okButton = Check.Pointer.NonNull((Button)findViewById(R.id.okButton), "3rd party bug: findViewById() failed for R.id.okButton");
			Check.Pointer.NonNull(okButton).setOnClickListener(okClickListener_);	
			// The watchers are added only below, so the initial OK state is worked out here from
			// the prefilled values. Example: name "" with number "123" leaves OK disabled.
			Check.Pointer.NonNull(okButton).setEnabled(userName.length() > 0 && phoneNumber.length() > 0);
			
			// cancel button
			cancelButton = Check.Pointer.NonNull((Button)findViewById(R.id.cancelButton), "3rd party bug: findViewById() failed for R.id.cancelButton");
			Check.Pointer.NonNull(cancelButton).setOnClickListener(cancelClickListener_);	
			
			// change listener
			Check.Pointer.NonNull(userNameEditText).addTextChangedListener(new TextWatcher() {	
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					// Typing the placeholder text itself as a name keeps OK disabled, matching the
					// prefill rule. The phone text is not compared against the placeholder.
					boolean enable = 
						Check.Pointer.NonNull(userNameEditText).getText().toString().length() > 0 && 
						!Check.Pointer.NonNull(userNameEditText).getText().toString().equals(Settings.unknown_) && 
						Check.Pointer.NonNull(phoneNumberEditText).getText().toString().length() > 0;
					Check.Pointer.NonNull(okButton).setEnabled(enable);
				}
				
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

				public void afterTextChanged(Editable s) {}	
			});
			
			// The same rule is repeated so that editing either field updates OK.
			Check.Pointer.NonNull(phoneNumberEditText).addTextChangedListener(new TextWatcher() {	
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					boolean enable = 
						Check.Pointer.NonNull(userNameEditText).getText().toString().length() > 0 && 
						!Check.Pointer.NonNull(userNameEditText).getText().toString().equals(Settings.unknown_) &&
						Check.Pointer.NonNull(phoneNumberEditText).getText().toString().length() > 0;
					Check.Pointer.NonNull(okButton).setEnabled(enable);
				}
				
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

				public void afterTextChanged(Editable s) {}	
			});
		}
		catch (RuntimeException exc) {
			Logger.logRuntimeError("onCreate() failed", exc);
			// Setup failure closes the activity as cancelled rather than leaving a partly built
			// form.
			setResult(Activity.RESULT_CANCELED);
			finish();
		}
	}	
	
	@Override
	protected void onStart() {
		Logger.logDebug("starting PhoneCredentialsActivity");
		super.onStart();
	}
	
	@Override
	protected void onRestart() {
		Logger.logDebug("restarting PhoneCredentialsActivity");
		super.onRestart();
	}

	@Override
	protected void onResume() {
		Logger.logDebug("resuming PhoneCredentialsActivity");
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		Logger.logDebug("pausing PhoneCredentialsActivity");
		super.onPause();
	}	
	
	@Override
	protected void onStop() {
		Logger.logDebug("stopping PhoneCredentialsActivity");
		super.onStop();
	}	
	
	@Override
	protected void onDestroy() {
		Logger.logDebug("destroying PhoneCredentialsActivity");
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
					// This repeats the enable rule. If either check throws, the catch below
					// returns RESULT_CANCELED.
					String userName = Check.Container.NonNullOrEmpty(Check.Pointer.NonNull(userNameEditText).getText().toString(), "userNameEditText.getText().toString()");
					String phoneNumber = Check.Container.NonNullOrEmpty(Check.Pointer.NonNull(phoneNumberEditText).getText().toString(), "phoneNumberEditText.getText().toString()");
					Logger.logInfo("Sending phone credentials to MainActivity; userName: " + userName + "; phoneNumber: " + phoneNumber);
					intent.putExtra(INTENT_EXTRA_USER_NAME_KEY, userName);
					intent.putExtra(INTENT_EXTRA_PHONE_NUMBER_KEY, phoneNumber);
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
			Logger.logWarn("User cancelled PhoneCredentials");	
			setResult(Activity.RESULT_CANCELED);
			finish();
		}
	};
}
