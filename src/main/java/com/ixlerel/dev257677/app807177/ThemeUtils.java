/*
 * Reads colors and resource ids from a Context's theme. resolveResourceId and resolveColor go
 * through Theme.resolveAttribute and return 0 when the theme lacks the attribute. The color
 * getters use obtainStyledAttributes and take a fallback color instead. createThemedContext wraps
 * a context so those getters can read a theme other than the context's own.
 */
package com.ixlerel.dev257677.app807177;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

public class ThemeUtils {
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs is true, so references are followed and resourceId names the final resource.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    public static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        // A color written inline in the theme comes back as the ARGB value in data; a reference to
        // a color resource is instead loaded by its id below.
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        return value.resourceId != 0 ? ContextCompat.getColor(context, value.resourceId) : 0;
    }

    public static Context createThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    public static int getPrimaryColor(Context themedContext) {
        // Black is the fallback when the theme defines no primary text color.
        return getColor(themedContext, android.R.attr.textColorPrimary, Color.BLACK);
    }

    public static int getSecondaryColor(Context themedContext, int defaultColor) {
        return getColor(themedContext, android.R.attr.textColorSecondary, defaultColor);
    }

    private static int getColor(Context themedContext, int attr, int defaultColor) {
        TypedArray a = themedContext.obtainStyledAttributes(new int[]{attr});
        try {
            return a.getColor(0, defaultColor);
        } finally {
            // recycle in finally returns the TypedArray to the pool even if getColor throws.
            a.recycle();
        }
    }
}
