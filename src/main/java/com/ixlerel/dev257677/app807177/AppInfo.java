/*
 * Finds the app's display name from its manifest label resource or its loaded label.
 */
package com.ixlerel.dev257677.app807177;

import android.content.Context;

public class AppInfo {
    public static int getAppNameId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getAppName(Context context, int appNameId) {
        // Both 0 and -1 mean no label resource, so the package manager's label is used.
        if (appNameId != 0 && appNameId != -1) {
            return context.getString(appNameId);
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
