/*
 * Robolectric tests of the store entry in the main activity's list. Clicking it views a market
 * link. When activity checking is on and only a browser resolves the http Play Store URL, the http
 * link is viewed instead.
 */
package com.ixlerel.dev257677.app807177;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StoreLinksTest {

    private Activity activity;

    @Before
    public void setUp() {
        // Each test gets a freshly built and fully set up MainActivity.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Clicks list position 8, the store entry, and returns the activity it started.
     */
    private Intent clickStoreEntry() {
        ListView list = (ListView) activity.findViewById(R.id.list);
        list.performItemClick(null, 8, 8);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void storeEntryViewsTheMarketLink() {
        Intent intent = clickStoreEntry();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The market URI carries the app's own package id.
        assertEquals("market://details?id=com.ixlerel.dev257677.app807177", intent.getDataString());
    }

    @Test
    public void fallsBackToTheHttpLinkWhenNoAppHandlesTheMarketLink() {
        // With activity checking on, starting an intent that no registered activity resolves
        // fails, so the market link, which nothing handles here, cannot be opened.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        String http = "http://play.google.com/store/apps/details?id=com.ixlerel.dev257677.app807177";
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        // Only the http view intent is given a resolving activity, so the fallback is the one
        // launch that can succeed.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse(http)), browser);

        Intent intent = clickStoreEntry();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(http, intent.getDataString());
    }
}
