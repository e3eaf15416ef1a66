/*
 * Checks the Knox helper against EnterpriseDeviceManager objects registered as the
 * enterprise_policy system service. The default service reports a supported version that needs a
 * licence, and a refused activation leaves it needed. An older version is unsupported, and a
 * missing service is a DeviceRuntimeException.
 */
package com.beldenix.eppclient.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.enterprise.EnterpriseDeviceManager;
import android.app.enterprise.EnterpriseDeviceManager.EnterpriseSdkVersion;
import android.content.Intent;

import com.beldenix.eppclient.exception.DeviceRuntimeException;

import host.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class KnoxTest {
    private final Device device = new Device();

    /**
     * Replaces the enterprise_policy service with one that reports the given SDK version.
     */
    private void platform(EnterpriseSdkVersion version) {
        shadowOf(device.app).setSystemService("enterprise_policy", new EnterpriseDeviceManager(version));
    }

    @Test
    public void aSupportedPlatformNeedsALicenceAndARefusedActivationLeavesItNeeded() {
        assertTrue(Knox.isOnDevice());
        assertEquals("ENTERPRISE_SDK_VERSION_5", Knox.getDeviceVersion(device.app));
        assertTrue(Knox.isDeviceVersionSupported(device.app));
        assertTrue(Knox.isSupported(device.app));
        assertTrue(Knox.isLicenseActivationNeeded(device.app));
        // Before any activation, the stored licence error code reads 102.
        assertEquals(102, Knox.getLicenseErrorCode(device.app));

        Knox.activateLicense(device.app, "LICENCE-KEY");
        List<Intent> sent = shadowOf(device.app).getBroadcastIntents();
        // Activation answers with a licence status broadcast; the last one sent is taken, since
        // earlier broadcasts may already be in the list.
        Intent status = sent.get(sent.size() - 1);
        assertEquals("edm.intent.action.license.status", status.getAction());
        int code = status.getIntExtra("edm.intent.extra.license.errorcode", 0);
        // setLicenseErrorCode returns false for this code and leaves the licence still needed with
        // the stored code unchanged.
        assertFalse(Knox.setLicenseErrorCode(device.app, code));
        assertTrue(Knox.isLicenseActivationNeeded(device.app));
        assertEquals(102, Knox.getLicenseErrorCode(device.app));
        assertEquals("invalid license", Knox.getLicenseErrorMessage(code));
    }

    @Test
    public void anOlderPlatformIsUnsupportedAndNoPlatformIsADeviceError() {
        platform(EnterpriseSdkVersion.ENTERPRISE_SDK_VERSION_4);
        assertFalse(Knox.isSupported(device.app));
        // On an unsupported version, isLicenseActivationNeeded throws IllegalStateException
        // instead of returning an answer, and an empty key is refused outright.
        assertThrows(IllegalStateException.class, () -> Knox.isLicenseActivationNeeded(device.app));
        assertThrows(IllegalArgumentException.class, () -> Knox.activateLicense(device.app, ""));

        // With no enterprise_policy service at all, both the version query and the support check
        // fail as DeviceRuntimeException.
        shadowOf(device.app).removeSystemService("enterprise_policy");
        assertThrows(DeviceRuntimeException.class, () -> Knox.getDeviceVersion(device.app));
        assertThrows(DeviceRuntimeException.class, () -> Knox.isSupported(device.app));
    }
}
