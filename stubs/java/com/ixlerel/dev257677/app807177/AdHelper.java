package com.ixlerel.dev257677.app807177;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: it loads and shows no ads, and the ad layout stays empty.
 */
public class AdHelper {

    public static void loadContentAd(Activity activity, LinearLayout adLayout) {
    }

    public static void reset() {
    }
}
