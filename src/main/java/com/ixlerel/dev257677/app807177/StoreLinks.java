package com.ixlerel.dev257677.app807177;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * The store the links open in: Google Play, as this build is made for no other store.
 */
public class StoreLinks {

    public static boolean isAmazonStore() {
        return false;
    }

    public static boolean isAlternativeStore() {
        return false;
    }

    /**
     * The Amazon form "android?p=<package>" of a "details?id=<package>" sublink, or "" for any other sublink.
     */
    public static String getPackageId(String sublink) {
        String id = sublink.startsWith("details?") ? Uri.parse("market://" + sublink).getQueryParameter("id") : null;
        return id != null ? "android?p=" + id : "";
    }

    /**
     * The link to the alternative store; this build names none.
     */
    public static String getAlternativeStoreLink(Context context, String sublink) {
        return null;
    }

    /**
     * Views the link, or the http link when no app handles the first one.
     */
    public static void openLink(Context context, String link, String httpLink) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(httpLink)));
        }
    }
}
