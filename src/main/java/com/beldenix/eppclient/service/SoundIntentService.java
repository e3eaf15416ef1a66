package com.beldenix.eppclient.service;

import android.app.IntentService;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.RingtoneManager;

import com.beldenix.eppclient.util.Logger;

/**
 * Plays the device's alarm sound (action ...PlaySound) until it is told to stop (action
 * ...StopSound, which UserPresentBroadcastReceiver sends when the user unlocks the device).
 */
public class SoundIntentService extends IntentService
{
	public static final String intentActionPlaySound_ = "com.beldenix.eppclient.intent.action.PlaySound";
	public static final String intentActionStopSound_ = "com.beldenix.eppclient.intent.action.StopSound";
	
	private static MediaPlayer playing_;
	
	public SoundIntentService()
	{
		super(SoundIntentService.class.getName());
		Logger.logDebug(SoundIntentService.class.getSimpleName() + " ctor");
	}
	
	protected void onHandleIntent(Intent intent)
	{
		try
		{
			String action = intent == null ? null : intent.getAction();
			if (intentActionStopSound_.equals(action))
			{
				stopSound();
			}
			else if (intentActionPlaySound_.equals(action))
			{
				playSound(MediaPlayer.create(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)));
			}
			else
			{
				Logger.logEppClientInternalRuntimeError("illegal argument: intent has invalid action: " + action);
			}
		}
		catch (RuntimeException exc)
		{
			Logger.logRuntimeError("onHandleIntent() failed", exc);
		}
	}
	
	private static synchronized void playSound(MediaPlayer player)
	{
		stopSound();
		if (player == null)
		{
			Logger.logDeviceRuntimeError("no alarm sound on device");
			return;
		}
		playing_ = player;
		playing_.setLooping(true);
		playing_.start();
		Logger.logInfo("playing sound");
	}
	
	private static synchronized void stopSound()
	{
		if (playing_ != null)
		{
			playing_.stop();
			playing_.release();
			playing_ = null;
			Logger.logInfo("sound stopped");
		}
	}
}
