/*
 * Robolectric test of the launcher activity. It resolves the activity from the package's launch
 * intent rather than naming it. It then checks the toolbar title, the ten list entries and the
 * absent Up arrow, and that tapping an entry opens a player.
 */
package com.ixlerel.dev257677.app807177;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherListsThePlayersAndStoreLinksAndOpensAPlayer() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Looking up the launch intent ties the test to whichever activity the manifest declares
        // as launcher.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();

        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        assertEquals(activity.getTitle(), toolbar.getTitle());
        ListView list = (ListView) activity.findViewById(R.id.list);
        // Ten entries: the first is the first player's title and the last is the Play Store link.
        assertEquals(10, list.getAdapter().getCount());
        assertEquals(activity.getString(R.string.Audioplayer_1593523729_6f4727852d_activity_title),
                list.getAdapter().getItem(0));
        assertEquals(activity.getString(R.string.Googleplay_1593594910_a1afa610b5_title),
                list.getAdapter().getItem(9));
        // The launcher is its own parent: no Up arrow
        ActionBar actionBar = ((AndromoActivity) activity).getSupportActionBar();
        // Masking with DISPLAY_HOME_AS_UP isolates that one bit; zero means the option is off.
        assertEquals(0, actionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);

        // Position 1 is the second entry, which must start the second player activity.
        list.performItemClick(null, 1, 1);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.ixlerel.dev257677.app807177.Audioplayer_1593525414_1418547782",
                started.getComponent().getClassName());
    }
}
