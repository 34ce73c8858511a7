/*
 * Screen-size helpers. One compares the configuration's current width in dp with 600; the other
 * returns the default display's width in pixels.
 */
package com.ixlerel.dev257677.app807177;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

public class ScreenUtils {

    public static boolean isWideScreen(Context context) {
        // The bound is inclusive, so a window exactly 600dp wide counts as wide.
        return context.getResources().getConfiguration().screenWidthDp >= 600;
    }

    public static int getWindowWidth(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);
        return metrics.widthPixels;
    }
}
