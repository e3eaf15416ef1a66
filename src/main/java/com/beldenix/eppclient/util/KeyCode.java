/*
 * Reports whether a key code may be blocked: every key except power, volume up, volume down and
 * headset hook.
 */
package com.beldenix.eppclient.util;

import android.view.KeyEvent;

public class KeyCode {

    public static boolean isBlockable(int keyCode){
        return
                keyCode != KeyEvent.KEYCODE_POWER &&
                keyCode != KeyEvent.KEYCODE_VOLUME_DOWN  &&
                keyCode != KeyEvent.KEYCODE_VOLUME_UP &&
                keyCode != KeyEvent.KEYCODE_HEADSETHOOK;
    }

    private KeyCode() {}
}
