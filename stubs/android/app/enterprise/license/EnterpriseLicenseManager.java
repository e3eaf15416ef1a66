/*
 * Stand-in for Samsung Knox's EnterpriseLicenseManager. A licence is Samsung's to grant, so this one
 * refuses every key: as the platform answers an activation, it broadcasts
 * edm.intent.action.license.status with status "fail" and error code 201 (invalid license).
 */
package android.app.enterprise.license;

import android.content.Context;
import android.content.Intent;

public class EnterpriseLicenseManager {
    private final Context context;

    private EnterpriseLicenseManager(Context context) {
        this.context = context;
    }

    public static EnterpriseLicenseManager getInstance(Context context) {
        return new EnterpriseLicenseManager(context);
    }

    /**
     * The key is ignored and every activation fails, where Knox validates the key.
     */
    public void activateLicense(String licenseKey) {
        Intent status = new Intent("edm.intent.action.license.status");
        status.putExtra("edm.intent.extra.license.status", "fail");
        status.putExtra("edm.intent.extra.license.errorcode", 201);
        status.putExtra("edm.intent.extra.license.result_type", 800);
        context.sendBroadcast(status);
    }
}
