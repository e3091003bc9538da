package org.linphone.ui;

import android.os.Build;

public class UtilsNew {

    /**
     * No instances; only static helpers.
     */
    private UtilsNew() {
    }

    /**
     * True when the device's API level is Honeycomb or later.
     */
    public static boolean hasHoneycomb() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }


}
