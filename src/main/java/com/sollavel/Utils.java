/*
 * Reads the default display's metrics into a fresh DisplayMetrics and returns its width in pixels.
 */
package com.sollavel;

import android.app.Activity;
import android.util.DisplayMetrics;

public class Utils {

    /**
     * The display's width in pixels.
     */
    public static int getDeviceWidth(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics.widthPixels;
    }
}
