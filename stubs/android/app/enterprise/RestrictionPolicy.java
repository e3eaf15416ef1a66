/*
 * Stand-in for Samsung Knox's RestrictionPolicy: it keeps each restriction the app sets and answers
 * it back, starting from an unrestricted device. Every change succeeds.
 */
package android.app.enterprise;

import java.util.HashSet;
import java.util.Set;

public class RestrictionPolicy {
    private boolean homeKeyEnabled = true;
    private boolean settingsChangesAllowed = true;
    private boolean statusBarExpansionAllowed = true;
    private boolean safeModeAllowed = true;
    private final Set<Integer> blockedLockScreenViews = new HashSet<Integer>();

    public boolean isHomeKeyEnabled() {
        return homeKeyEnabled;
    }

    public boolean setHomeKeyState(boolean enable) {
        homeKeyEnabled = enable;
        // Always succeeds here, where Knox returns false when a policy cannot be applied.
        return true;
    }

    /**
     * showMsg is ignored here; on Knox, true shows a message when settings changes are restricted.
     */
    public boolean isSettingsChangesAllowed(boolean showMsg) {
        return settingsChangesAllowed;
    }

    public boolean allowSettingsChanges(boolean allow) {
        settingsChangesAllowed = allow;
        return true;
    }

    public boolean isStatusBarExpansionAllowed() {
        return statusBarExpansionAllowed;
    }

    public boolean allowStatusBarExpansion(boolean allow) {
        statusBarExpansionAllowed = allow;
        return true;
    }

    public boolean isSafeModeAllowed() {
        return safeModeAllowed;
    }

    public boolean allowSafeMode(boolean allow) {
        safeModeAllowed = allow;
        return true;
    }

    public boolean isLockScreenViewAllowed(int view) {
        return !blockedLockScreenViews.contains(view);
    }

    public boolean allowLockScreenView(int view, boolean allow) {
        if (allow) {
            blockedLockScreenViews.remove(view);
        } else {
            blockedLockScreenViews.add(view);
        }
        return true;
    }
}
