package com.beldenix.eppclient.util;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.beldenix.eppclient.exception.DeviceRuntimeException;
import com.beldenix.eppclient.exception.EppClientInternalRuntimeException;
import com.beldenix.eppclient.receiver.C2dmRegistrationBroadcastReceiver;

//------------------------C L A S S----------------------------
/**
 * Starts the Google services which register or unregister the device with the
 * C2DM servers. The result is broadcast to
 * <code>C2dmRegistrationBroadcastReceiver</code>.
 */
public class C2dmRegistration
{
    //------------------------F I E L D S   S E C T I O N-------------------
    private static final String intentExtraAppKey_ = "app";
    //--------------------F I E L D S   S E C T I O N   E N D------------------
    //------------------C L A S S   M E T H O D S   S E C T I O N-------------
    /** Private ctor - prevents initialisation in another classes */
    private C2dmRegistration()
    {
        super();
    }
    /**
     * Starts the device registration with the C2DM servers, using the
     * <code>c2dmProjectId</code> from the <code>Settings</code> as sender.
     * @param context
     * @throws DeviceRuntimeException
     * @throws EppClientInternalRuntimeException
     */
    public static void register(Context context)
    //~
    {
        //-------------- entry arguments check ------------------
        Check.Argument.NonNull(context, "context");
        //~

        //-------------- let's go ---------------------------
        Context applicationContext;

        // A NullPointerException raised in this step is rethrown as DeviceRuntimeException.
        // Callers therefore see a device failure rather than a bare NPE.
        try
        {
            // The application context, not the caller's context, is used from here on for
            // Settings, the PendingIntent and startService.
            applicationContext = Check.Pointer.NonNull(
                    context.getApplicationContext(),
                    "3rd party bug: context.getApplicationContext()");
            //~
        }
        catch (NullPointerException npe)
        //~
        {
            throw new DeviceRuntimeException("failed to getApplicationContext", npe);
        }
        //~

        //---- get c2dmProjectId from the Settings ------------
        Settings settings = new Settings(applicationContext);
        //~
        String c2dmProjectId = Check.Container.NonNullOrEmpty(
                settings.getC2dmProjectId(), "c2dmProjectId");
        //~

        //----------- prepare Intent<REGISTER> ----------------
        Intent intentToBeBroadcast = new Intent(applicationContext,
                C2dmRegistrationBroadcastReceiver.class);

        //~ check - the 3rd party usage (system service) may return the 'null'
        PendingIntent pendingIntent = Check.Pointer.NonNull(
                PendingIntent.getBroadcast(applicationContext, 0, intentToBeBroadcast,
                        PendingIntent.FLAG_ONE_SHOT),
                "3rd party bug: PendingIntent.getBroadcast()");
        //~
        Intent intentRegister = new Intent(
                "com.google.android.c2dm.intent.REGISTER");
        //~
        intentRegister.setPackage("com.google.android.gsf");
        //~
        intentRegister.putExtra(intentExtraAppKey_, pendingIntent);
        //~
        intentRegister.putExtra("sender", c2dmProjectId);
        //------------ send intent to the bussiness service ------------
        ComponentName componentName;
        // The REGISTER intent carries this app's one-shot broadcast PendingIntent under "app" and
        // the project id under "sender". setPackage limits the service lookup to
        // com.google.android.gsf.
        try
        //!
        {
            // startService returns null when no service matches the intent; that result is checked
            // after the catch blocks.
            componentName = applicationContext.startService(intentRegister);
            //~
        }
        catch (SecurityException se)
        //~
        {
            // SecurityException must be caught before RuntimeException because it is a subclass.
            // With the order reversed, this catch would be unreachable and the code would not
            // compile.
            throw new EppClientInternalRuntimeException(
                    "failed to startService com.google.android.c2dm.intent.REGISTER", se);
            //~
        }
        catch (RuntimeException re)
        //~
        {
            throw new DeviceRuntimeException(
                    "failed to startService com.google.android.c2dm.intent.REGISTER", re);
        }
        //~
        if (componentName == null)
        //~
        {
            // A null ComponentName means no service in com.google.android.gsf handled the REGISTER
            // action.
            throw new DeviceRuntimeException(
                    "com.google.android.c2dm.intent.REGISTER service not found");
        }
        Logger.logDebug("started service com.google.android.c2dm.intent.REGISTER");
    }
    //~
    /**
     * Unregisters the device from the C2DM servers.
     * @throws DeviceRuntimeException
     * @throws EppClientInternalRuntimeException
     */
    public static void unregister(Context context)
    //~
    {
        //-------------- entry arguments check ------------------
        Check.Argument.NonNull(context, "context");
        //~

        //-------------- let's go ---------------------------
        Context applicationContext;

        // This sets up the same application context and PendingIntent as register. The UNREGISTER
        // intent carries only the "app" extra and, like REGISTER, goes to com.google.android.gsf.
        try
        {
            applicationContext = Check.Pointer.NonNull(
                    context.getApplicationContext(),
                    "3rd party bug: context.getApplicationContext()");
            //~
        }
        catch (NullPointerException npe)
        //~
        {
            throw new DeviceRuntimeException("failed to getApplicationContext", npe);
        }
        //~

        //----------- prepare Intent<UNREGISTER> ----------------
        Intent intentToBeBroadcast = new Intent(applicationContext,
                C2dmRegistrationBroadcastReceiver.class);

        //~ check - the 3rd party usage (system service) may return the 'null'
        PendingIntent pendingIntent = Check.Pointer.NonNull(
                PendingIntent.getBroadcast(applicationContext, 0, intentToBeBroadcast,
                        PendingIntent.FLAG_ONE_SHOT),
                "3rd party bug: PendingIntent.getBroadcast()");
        //~
        Intent intentUnregister = new Intent(
                "com.google.android.c2dm.intent.UNREGISTER");
        //~
        intentUnregister.setPackage("com.google.android.gsf");
        //~
        intentUnregister.putExtra(intentExtraAppKey_, pendingIntent);
        //---- send intent to the bussiness service --------------
        ComponentName componentName;
        try
        //!
        {
            componentName = applicationContext.startService(intentUnregister);
            //~
        }
        catch (SecurityException se)
        //~
        {
            // As in register, SecurityException maps to EppClientInternalRuntimeException and any
            // other RuntimeException maps to DeviceRuntimeException.
            throw new EppClientInternalRuntimeException(
                    "failed to startService com.google.android.c2dm.intent.UNREGISTER", se);
            //~
        }
        catch (RuntimeException re)
        //~
        {
            throw new DeviceRuntimeException(
                    "failed to startService com.google.android.c2dm.intent.UNREGISTER", re);
        }
        //~
        if (componentName == null)
        //~
        {
            throw new DeviceRuntimeException(
                    "com.google.android.c2dm.intent.UNREGISTER service not found");
        }
        Logger.logDebug("started service com.google.android.c2dm.intent.UNREGISTER");
    }
    //------------C L A S S   M E T H O D S   S E C T I O N   E N D-------------
}
//----------------------------C L A S S   E N D---------------------
