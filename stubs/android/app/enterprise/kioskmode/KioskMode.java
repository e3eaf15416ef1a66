/*
 * Stand-in for Samsung Knox's KioskMode: one instance per process that keeps each kiosk setting the
 * app changes and answers it back, starting from a device with nothing hidden or blocked. Its
 * hardware keys are a phone's usual ones; every change succeeds.
 */
package android.app.enterprise.kioskmode;

import android.content.Context;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class KioskMode {
    private static KioskMode instance;

    private boolean airCommandModeAllowed = true;
    private boolean airViewModeAllowed = true;
    private boolean smartClipModeAllowed = true;
    private boolean multiWindowModeAllowed = true;
    private boolean taskManagerAllowed = true;
    private boolean navigationBarHidden;
    private boolean statusBarHidden;
    private boolean systemBarHidden;
    /**
     * A fixed list of seven keys, where Knox's getHardwareKeyList answers the keys of the actual
     * device.
     */
    private final List<Integer> hardwareKeys = Arrays.asList(KeyEvent.KEYCODE_HOME, KeyEvent.KEYCODE_BACK,
            KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_APP_SWITCH, KeyEvent.KEYCODE_POWER,
            KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_VOLUME_DOWN);
    private final List<Integer> blockedHardwareKeys = new ArrayList<Integer>();

    public static synchronized KioskMode getInstance(Context context) {
        if (instance == null) {
            instance = new KioskMode();
        }
        return instance;
    }

    public boolean isAirCommandModeAllowed() {
        return airCommandModeAllowed;
    }

    public boolean allowAirCommandMode(boolean allow) {
        airCommandModeAllowed = allow;
        // Every change in this class returns true, where Knox returns false when it cannot apply
        // one.
        return true;
    }

    public boolean isAirViewModeAllowed() {
        return airViewModeAllowed;
    }

    public boolean allowAirViewMode(boolean allow) {
        airViewModeAllowed = allow;
        return true;
    }

    public boolean isSmartClipModeAllowed() {
        return smartClipModeAllowed;
    }

    public boolean allowSmartClipMode(boolean allow) {
        smartClipModeAllowed = allow;
        return true;
    }

    public boolean isMultiWindowModeAllowed() {
        return multiWindowModeAllowed;
    }

    public boolean allowMultiWindowMode(boolean allow) {
        multiWindowModeAllowed = allow;
        return true;
    }

    public boolean isTaskManagerAllowed() {
        return taskManagerAllowed;
    }

    public boolean allowTaskManager(boolean allow) {
        taskManagerAllowed = allow;
        return true;
    }

    public boolean isNavigationBarHidden() {
        return navigationBarHidden;
    }

    public boolean hideNavigationBar(boolean hide) {
        navigationBarHidden = hide;
        return true;
    }

    public boolean isStatusBarHidden() {
        return statusBarHidden;
    }

    public boolean hideStatusBar(boolean hide) {
        statusBarHidden = hide;
        return true;
    }

    public boolean isSystemBarHidden() {
        return systemBarHidden;
    }

    public boolean hideSystemBar(boolean hide) {
        systemBarHidden = hide;
        return true;
    }

    public List<Integer> getHardwareKeyList() {
        return new ArrayList<Integer>(hardwareKeys);
    }

    public boolean isHardwareKeyAllowed(int keyCode) {
        return !blockedHardwareKeys.contains(keyCode);
    }

    /**
     * Returns the keys whose state was set.
     */
    public List<Integer> allowHardwareKeys(List<Integer> keyCodes, boolean allow) {
        List<Integer> changed = new ArrayList<Integer>();
        for (Integer keyCode : keyCodes) {
            if (hardwareKeys.contains(keyCode)) {
                blockedHardwareKeys.remove(keyCode);
                if (!allow) {
                    blockedHardwareKeys.add(keyCode);
                }
                changed.add(keyCode);
            }
        }
        return changed;
    }

    public List<Integer> getAllBlockedHardwareKeys() {
        return new ArrayList<Integer>(blockedHardwareKeys);
    }
}
