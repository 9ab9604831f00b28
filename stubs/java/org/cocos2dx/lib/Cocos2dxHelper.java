// Stand-in for the cocos2d-x engine's Cocos2dxHelper, which is not available here. The stand-in
// device has no notch until a run gives it safe insets {top, left, right, bottom}.
package org.cocos2dx.lib;

import android.app.Activity;

public class Cocos2dxHelper {
    static Activity sActivity;
    private static int[] sSafeInsets;

    public static Activity getActivity() {
        return sActivity;
    }

    /**
     * Gives only what setSafeInsets last stored, or null before any call.
     */
    public static int[] getSafeInsets() {
        return sSafeInsets;
    }

    public static void setSafeInsets(int[] safeInsets) {
        sSafeInsets = safeInsets;
    }
}
