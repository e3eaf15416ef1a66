/*
 * Collects command names as public string constants, grouped by area: passwords and locking,
 * administration and encryption, applications and kiosk mode, packages and device state,
 * calendars, proximity alerts, contacts, Wi-Fi, Bluetooth, camera and kiosk screen restrictions.
 * Each value is the constant's name in capitalized camel case, for example CMD_WIPE_DATA is
 * "WipeData", with one exception noted below. As compile-time constants they are copied into every
 * class that references them, so changing a value requires recompiling all users, and they can
 * appear directly as switch case labels.
 */
package com.beldenix.eppclient.util;

public class Commands {

    /**
     * Private constructor keeps this a pure holder of constants that is never instantiated.
     */
    private Commands() {
    }

    /**
     * Commands whose names describe an action rather than setting or reading a stored value.
     */
    public static final String CMD_RESET_PASSWORD = "ResetPassword";
    public static final String CMD_WIPE_DATA = "WipeData";
    public static final String CMD_LOCK_NOW = "LockNow";

    /**
     * Password and lock setters; each has a matching getter below with the same suffix, such as
     * SetPasswordQuality and GetPasswordQuality.
     */
    public static final String CMD_SET_PASSWORD_QUALITY = "SetPasswordQuality";
    public static final String CMD_SET_PASSWORD_EXPIRATION_TIMEOUT = "SetPasswordExpirationTimeout";
    public static final String CMD_SET_PASSWORD_MINIMUM_LENGTH = "SetPasswordMinimumLength";
    public static final String CMD_SET_MAXIMUM_FAILED_PASSWORDS_FOR_WIPE = "SetMaximumFailedPasswordsForWipe";
    public static final String CMD_SET_MAXIMUM_TIME_TO_LOCK = "SetMaximumTimeToLock";

    /**
     * Getters for the setters above, plus three with no setter in this class:
     * GetCurrentFailedPasswordAttempts, GetPasswordExpiration and GetPasswordMaximumLength.
     */
    public static final String CMD_GET_CURRENT_FAILED_PASSWORD_ATTEMPTS = "GetCurrentFailedPasswordAttempts";
    public static final String CMD_GET_PASSWORD_EXPIRATION = "GetPasswordExpiration";
    public static final String CMD_GET_PASSWORD_EXPIRATION_TIMEOUT = "GetPasswordExpirationTimeout";
    public static final String CMD_GET_PASSWORD_QUALITY = "GetPasswordQuality";
    public static final String CMD_GET_PASSWORD_MINIMUM_LENGTH = "GetPasswordMinimumLength";
    public static final String CMD_GET_PASSWORD_MAXIMUM_LENGTH = "GetPasswordMaximumLength";
    public static final String CMD_GET_MAXIMUM_FAILED_PASSWORDS_FOR_WIPE = "GetMaximumFailedPasswordsForWipe";
    public static final String CMD_GET_MAXIMUM_TIME_TO_LOCK = "GetMaximumTimeToLock";

    /**
     * Administration, storage encryption, application enabling and kiosk mode; kiosk mode uses
     * separate enable and disable commands plus a query rather than one setter.
     */
    public static final String CMD_ASK_USER_CHANGE_PASSWORD = "AskUserChangePassword";
    public static final String CMD_IS_ADMIN_ACTIVE = "IsAdminActive";
    public static final String CMD_REMOVE_ACTIVE_ADMIN = "RemoveActiveAdmin";
    public static final String CMD_GET_STORAGE_ENCRYPTION = "GetStorageEncryption";
    public static final String CMD_GET_STORAGE_ENCRYPTION_STATUS = "GetStorageEncryptionStatus";
    public static final String CMD_SET_STORAGE_ENCRYPTION = "SetStorageEncryption";
    public static final String CMD_IS_ACTIVE_PASSWORD_SUFFICIENT = "IsActivePasswordSufficient";
    public static final String CMD_IS_APPLICATION_ENABLED = "IsApplicationEnabled";
    public static final String CMD_ENABLE_APPLICATION = "EnableApplication";
    public static final String CMD_DISABLE_APPLICATION = "DisableApplication";
    public static final String CMD_ENABLE_KIOSK_MODE = "EnableKioskMode";
    public static final String CMD_DISABLE_KIOSK_MODE = "DisableKioskMode";
    public static final String CMD_IS_KIOSK_MODE_ENABLED = "IsKioskModeEnabled";
    /**
     * Unlike every other value here, this one starts with a lowercase letter, so it cannot be
     * rebuilt from the constant name by the capitalized pattern and must be used exactly as
     * written.
     */
    public static final String CMD_GET_KNOX_LICENSE_ERROR_CODE = "getKnoxLicenseErrorCode";

    /**
     * Packages, storage, accounts, ringer, hotspot, home key, device info and location; ringer
     * mode and home key each have both a setter and a query.
     */
    public static final String CMD_INSTALL_PACKAGE = "InstallPackage";
    public static final String CMD_REMOVE_PACKAGE = "RemovePackage";
    public static final String CMD_IS_PACKAGE_INSTALLED = "IsPackageInstalled";
    public static final String CMD_ERASE_SD_CARD = "EraseSdCard";
    public static final String CMD_GET_ACCOUNTS = "GetAccounts";
    public static final String CMD_GET_GOOGLE_ACCOUNTS = "GetGoogleAccounts";
    public static final String CMD_SET_RINGER_MODE = "SetRingerMode";
    public static final String CMD_GET_RINGER_MODE = "GetRingerMode";
    public static final String CMD_SET_HOTSPOT = "SetHotspot";
    public static final String CMD_IS_HOME_KEY_ENABLED = "IsHomeKeyEnabled";
    public static final String CMD_SET_HOME_KEY_STATE = "SetHomeKeyState";
    public static final String CMD_GET_DEVICE_INFO = "GetDeviceInfo";
    public static final String CMD_GET_LOCATION = "GetLocation";

    /**
     * Calendar commands: two reads plus adding and removing a single event.
     */
    public static final String CMD_GET_CALENDARS_INFO = "GetCalendarsInfo";
    public static final String CMD_GET_CALENDARS_EVENTS = "GetCalendarsEvents";
    public static final String CMD_ADD_CALENDAR_EVENT = "AddCalendarEvent";
    public static final String CMD_REMOVE_CALENDAR_EVENT = "RemoveCalendarEvent";

    /**
     * Proximity alerts can be added and removed, but this class defines no command to list them.
     */
    public static final String CMD_ADD_PROXIMITY_ALERT = "AddProximityAlert";
    public static final String CMD_REMOVE_PROXIMITY_ALERT = "RemoveProximityAlert";

    /**
     * Contacts can be read and added; no remove command is defined here.
     */
    public static final String CMD_GET_CONTACTS = "GetContacts";
    public static final String CMD_ADD_CONTACTS = "AddContacts";

    public static final String CMD_GET_INSTALLED_PACKAGES = "GetInstalledPackages";

    /**
     * Wi-Fi is read with GetWifiState but switched with SetWifiEnabled, so read and write names do
     * not share a suffix; Bluetooth below follows the same split.
     */
    public static final String CMD_GET_WIFI_STATE = "GetWifiState";
    public static final String CMD_SET_WIFI_ENABLED = "SetWifiEnabled";
    public static final String CMD_ADD_WIFI_NETWORK = "AddWifiNetwork";

    public static final String CMD_GET_BLUETOOTH_STATE = "GetBluetoothState";
    public static final String CMD_SET_BLUETOOTH_ENABLED = "SetBluetoothEnabled";

    /**
     * Both camera names share the Disabled suffix, so the setter and getter express the same sense
     * of the flag.
     */
    public static final String CMD_GET_CAMERA_DISABLED = "GetCameraDisabled";
    public static final String CMD_SET_CAMERA_DISABLED = "SetCameraDisabled";

    /**
     * Kiosk home shortcuts and the application state list; the list has a setter and getter, the
     * shortcuts add, delete and get.
     */
    public static final String CMD_DELETE_KIOSK_HOME_SHORTCUT = "DeleteKioskHomeShortcut";
    public static final String CMD_GET_KIOSK_HOME_SHORTCUTS = "GetKioskHomeShortcuts";
    public static final String CMD_ADD_KIOSK_HOME_SHORTCUT = "AddKioskHomeShortcut";
    public static final String CMD_SET_APPLICATION_STATE_LIST = "SetApplicationStateList";
    public static final String CMD_GET_APPLICATION_STATE_LIST = "GetApplicationStateList";
    /**
     * From here each Allow or Hide command is followed directly by its query, named Is...Allowed,
     * Are...Allowed or Is...Hidden.
     */
    public static final String CMD_ALLOW_SMART_CLIP_MODE = "AllowSmartClipMode";
    public static final String CMD_IS_SMART_CLIP_MODE_ALLOWED = "IsSmartClipModeAllowed";
    public static final String CMD_ALLOW_STATUS_BAR_EXPANSION = "AllowStatusBarExpansion";
    public static final String CMD_IS_STATUS_BAR_EXPANSION_ALLOWED = "IsStatusBarExpansionAllowed";
    public static final String CMD_ALLOW_HARDWARE_KEYS = "AllowHardwareKeys";
    public static final String CMD_ARE_HARDWARE_KEYS_ALLOWED = "AreHardwareKeysAllowed";
    public static final String CMD_HIDE_STATUS_BAR = "HideStatusBar";
    public static final String CMD_IS_STATUS_BAR_HIDDEN = "IsStatusBarHidden";
    public static final String CMD_HIDE_NAVIGATION_BAR = "HideNavigationBar";
    public static final String CMD_IS_NAVIGATION_BAR_HIDDEN = "IsNavigationBarHidden";
    public static final String CMD_HIDE_SYSTEM_BAR = "HideSystemBar";
    public static final String CMD_IS_SYSTEM_BAR_HIDDEN = "IsSystemBarHidden";
    public static final String CMD_ALLOW_TASK_MANAGER = "AllowTaskManager";
    public static final String CMD_IS_TASK_MANAGER_ALLOWED = "IsTaskManagerAllowed";
    public static final String CMD_ALLOW_AIR_COMMAND_MODE = "AllowAirCommandMode";
    public static final String CMD_IS_AIR_COMMAND_MODE_ALLOWED = "IsAirCommandModeAllowed";
    public static final String CMD_ALLOW_AIR_VIEW_MODE = "AllowAirViewMode";
    public static final String CMD_IS_AIR_VIEW_MODE_ALLOWED = "IsAirViewModeAllowed";
    public static final String CMD_ALLOW_MULTI_WINDOW_MODE = "AllowMultiWindowMode";
    public static final String CMD_IS_MULTI_WINDOW_MODE_ALLOWED = "IsMultiWindowModeAllowed";
    public static final String CMD_ALLOW_SETTINGS_CHANGES = "AllowSettingsChanges";
    /**
     * A new command needs a value distinct from all others here, since equal values could not be
     * told apart by string comparison and would clash as switch case labels.
     */
    public static final String CMD_IS_SETTINGS_CHANGES_ALLOWED = "IsSettingsChangesAllowed";
}
