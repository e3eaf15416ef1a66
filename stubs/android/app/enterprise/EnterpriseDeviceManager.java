/*
 * Stand-in for Samsung Knox's EnterpriseDeviceManager, the "enterprise_policy" system service of a
 * Knox device. A run plays the device's part by registering one under that name; it answers the SDK
 * version it was made with and hands out one RestrictionPolicy that keeps its state.
 */
package android.app.enterprise;

public class EnterpriseDeviceManager {
    public enum EnterpriseSdkVersion {
        ENTERPRISE_SDK_VERSION_4,
        ENTERPRISE_SDK_VERSION_5,
    }

    private final EnterpriseSdkVersion sdkVersion;
    private final RestrictionPolicy restrictionPolicy = new RestrictionPolicy();

    public EnterpriseDeviceManager(EnterpriseSdkVersion sdkVersion) {
        this.sdkVersion = sdkVersion;
    }

    /**
     * Answers only the version passed to the constructor, where a Knox device reports its own.
     */
    public EnterpriseSdkVersion getEnterpriseSdkVer() {
        return sdkVersion;
    }

    public RestrictionPolicy getRestrictionPolicy() {
        return restrictionPolicy;
    }
}
