/*
 * Checks EppDevicePolicyManager against Robolectric's DevicePolicyManager shadow. With
 * EppDeviceAdminReceiver set as the active admin, each setter's value reads back through its
 * getter, and the password reset, lock, wipe and admin removal are seen on the shadow. Without an
 * active admin, some calls pass the platform's SecurityException straight through. Others wrap it
 * two levels deep in a DeviceRuntimeException.
 */
package com.beldenix.eppclient.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import com.beldenix.eppclient.exception.DeviceRuntimeException;
import com.beldenix.eppclient.receiver.EppDeviceAdminReceiver;

import host.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDevicePolicyManager;

@RunWith(RobolectricTestRunner.class)
public class EppDevicePolicyManagerTest {
    private final Device device = new Device();
    /**
     * setActiveAdmin makes IsAdminActive true for this same component, the one the manager checks.
     */
    private final ComponentName admin = new ComponentName(device.app, EppDeviceAdminReceiver.class);
    private final ShadowDevicePolicyManager platform =
            shadowOf((DevicePolicyManager) device.app.getSystemService(Context.DEVICE_POLICY_SERVICE));

    @Test
    public void policiesSetByTheActiveAdminAreReadBackAndItsActionsReachThePlatform() {
        platform.setActiveAdmin(admin);
        shadowOf(device.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SECURE_LOCK_SCREEN, true);
        EppDevicePolicyManager policy = new EppDevicePolicyManager(device.app);
        assertTrue(policy.IsAdminActive());

        policy.SetPasswordQuality(EppDevicePolicyManager.PASSWORD_QUALITY_COMPLEX);
        policy.SetPasswordMinimumLength(8);
        // 86400000 ms is one day and 60000 ms below is one minute.
        policy.SetPasswordExpirationTimeout(86400000L);
        policy.SetMaximumFailedPasswordsForWipe(5);
        policy.SetMaximumTimeToLock(60000L);
        policy.SetCameraDisabled(true);
        policy.SetStorageEncryption(true);
        assertEquals(DevicePolicyManager.PASSWORD_QUALITY_COMPLEX, policy.GetPasswordQuality());
        assertEquals(8, policy.GetPasswordMinimumLength());
        assertEquals(86400000L, policy.GetPasswordExpirationTimeout());
        assertEquals(5, policy.GetMaximumFailedPasswordsForWipe());
        assertEquals(60000L, policy.GetMaximumTimeToLock());
        assertTrue(policy.GetCameraDisabled());
        assertTrue(policy.GetStorageEncryption());

        // the platform's part: the password changes, its expiry and the lock screen's state follow
        assertTrue(policy.ResetPassword("Secret#2024", 0));
        assertEquals("Secret#2024", platform.getLastSetPassword());
        // These values are set on the shadow after the manager exists, so the getters below show
        // the platform's current state.
        platform.setPasswordExpiration(admin, 1234567L);
        platform.setActivePasswordSufficient(true);
        platform.setStorageEncryptionStatus(DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE);
        assertEquals(1234567L, policy.GetPasswordExpiration());
        assertTrue(policy.IsActivePasswordSufficient());
        assertEquals(DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE, policy.GetStorageEncryptionStatus());
        // No failed attempts were recorded, so the count is 0.
        assertEquals(0, policy.GetCurrentFailedPasswordAttempts());
        // For numeric quality, the maximum password length reads back as 16.
        assertEquals(16, policy.GetPasswordMaximumLength(DevicePolicyManager.PASSWORD_QUALITY_NUMERIC));

        policy.LockNow();
        assertTrue(((KeyguardManager) device.app.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked());
        policy.WipeData(0);
        // WipeData reaches the platform exactly once.
        assertEquals(1, platform.getWipeCalledTimes());
        policy.RemoveActiveAdmin();
        assertFalse(policy.IsAdminActive());
    }

    @Test
    public void withoutAnActiveAdminThePerAdminCallsAreRefused() {
        EppDevicePolicyManager policy = new EppDevicePolicyManager(device.app);
        assertFalse(policy.IsAdminActive());
        // These two calls let the platform's SecurityException through unchanged.
        assertThrows(SecurityException.class, () -> policy.SetPasswordMinimumLength(4));
        assertThrows(SecurityException.class, () -> policy.GetPasswordQuality());
        // These calls wrap it instead: the cause of the cause is the SecurityException, so
        // handlers must unwrap two levels.
        assertTrue(assertThrows(DeviceRuntimeException.class, () -> policy.SetCameraDisabled(true))
                .getCause().getCause() instanceof SecurityException);
        assertTrue(assertThrows(DeviceRuntimeException.class, () -> policy.GetPasswordExpiration())
                .getCause().getCause() instanceof SecurityException);
    }
}
