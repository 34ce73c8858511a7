/*
 * Robolectric tests of making a player track the default ringtone, notification or alarm sound
 * through SetRingtoneService. Tests open the player through a PlayerHarness and pick a
 * context-menu entry. They then run the started intent directly on a freshly built service and
 * drain the main looper. Results are checked in the media store and system defaults and in the
 * local broadcasts received. For refused cases, they are checked in toasts, dialogs and started
 * activities instead. setUp mounts storage, grants write permission and records broadcasts;
 * tearDown closes the harness.
 */
package com.ixlerel.dev257677.app807177;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Extras and broadcast actions are this prefix plus a suffix, so the strings built here must
     * match the ones the service uses.
     */
    private static final String PREFIX = "com.ixlerel.dev257677.app807177.SetRingtoneService.";

    private PlayerHarness harness;
    private Context context;
    /**
     * Actions of every RINGTONE_SET or ERROR broadcast received, in arrival order; tests count it
     * and index into it.
     */
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        harness = new PlayerHarness();
        context = harness.app;
        // Storage is reported mounted and write permission granted, so neither is the reason a
        // test fails.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(harness.app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        // The receiver is registered before each test body runs, so broadcasts from every service
        // run in that test are captured.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
    }

    @After
    public void tearDown() throws Exception {
        harness.close();
    }

    private Activity open() {
        return harness.open(Audioplayer_1593523729_6f4727852d.class).get();
    }

    /** Chooses an entry of the context menu of a track of the player. */
    private static void menu(Activity screen, int group, int position) {
        // The item id is the track position, and the group picks the action: groups 1 to 3 are
        // ringtone, notification and alarm in these tests.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
        // Idling lets work posted by the menu handler finish before assertions run, such as
        // starting the service or showing a dialog or toast.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void runService(Intent intent) {
        // Confirms that the intent really targets SetRingtoneService before running it by hand.
        assertEquals(SetRingtoneService.class.getName(), intent.getComponent().getClassName());
        // onHandleIntent is called on the test thread, so the service work completes
        // synchronously, and the idle that follows delivers its local broadcasts.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads the stream to its end in 4096-byte chunks and closes it, so written sound files can be
     * compared byte for byte.
     */
    private static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    @Test
    public void bundledTrackFromPlayersMenuAndRemoteTrackBecomeDefaultSounds() throws Exception {
        // The three arrays are parallel: index i pairs a sound type with the standard directory
        // and media-store flag its saved file must have.
        int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
        String[] dirs = { Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS };
        String[] flags = { MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM };
        byte[] asset = read(context.getAssets().open("audio/p1_track1.ogg"));
        Activity screen = open();
        for (int i = 0; i < types.length; i++) {
            // Group i + 1 picks sound type i for the track at position 0, and each pass must start
            // one service.
            menu(screen, i + 1, 0);
            runService(shadowOf(harness.app).getNextStartedService());

            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(context, types[i]);
            // The new default URI must open to exactly the bundled asset's bytes.
            assertArrayEquals(asset, read(context.getContentResolver().openInputStream(sound)));
            Cursor cursor = context.getContentResolver().query(sound, new String[] {
                    MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.MediaColumns.TITLE, flags[0], flags[1], flags[2] },
                    null, null, null);
            assertTrue(cursor.moveToFirst());
            // The relative path is the type's standard directory followed by a slash.
            assertEquals(dirs[i] + "/", cursor.getString(0));
            assertEquals("Track One", cursor.getString(1));
            // Only the current type's flag is set: for i = 1 (notification), the expected flags
            // are 0, 1, 0.
            for (int j = 0; j < flags.length; j++) {
                assertEquals(flags[j], i == j ? 1 : 0, cursor.getInt(2 + j));
            }
            cursor.close();
        }

        // The harness serves this body under its base URL, so a FILE item pointing there makes the
        // service fetch a remote track.
        harness.serve("/audio/remote_one.ogg", "remote track bytes");
        Intent intent = new Intent(context, SetRingtoneService.class);
        intent.putExtra(PREFIX + "AUDIO_ITEM", new AudioItem(PlayerHarness.base + "audio/remote_one.ogg", "Remote Track", "",
                AudioItem.Type.FILE));
        intent.putExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_NOTIFICATION);
        runService(intent);
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION);
        assertArrayEquals("remote track bytes".getBytes(StandardCharsets.UTF_8),
                read(context.getContentResolver().openInputStream(sound)));
        // The four runs give four broadcasts, with the remote run's RINGTONE_SET last.
        assertEquals(4, broadcasts.size());
        assertEquals(PREFIX + "RINGTONE_SET", broadcasts.get(3));
    }

    @Test
    public void missingTrackSendsErrorAndSetsNothing() {
        Intent intent = new Intent(context, SetRingtoneService.class);
        // An ASSET item named none.ogg in the audio folder stands for a track the service cannot
        // find.
        intent.putExtra(PREFIX + "AUDIO_ITEM", new AudioItem("none.ogg", "None", "", AudioItem.Type.ASSET));
        intent.putExtra(PREFIX + "AUDIO_FOLDER", "audio");
        intent.putExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_ALARM);
        runService(intent);

        // Exactly one ERROR broadcast is expected, and the alarm default must stay unset.
        assertEquals(1, broadcasts.size());
        assertEquals(PREFIX + "ERROR", broadcasts.get(0));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void liveStreamIsRefused() {
        Activity screen = open();
        // Group 3 is the alarm action and position 3 a live stream entry. The activity refuses it
        // with a toast before starting any service.
        menu(screen, 3, 3);

        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(harness.app).getNextStartedService());
    }

    @Test
    public void withoutWriteSettingsTheSettingsScreenIsAskedForAndNothingIsSet() {
        // Denying the WRITE_SETTINGS app op means the app may not change system settings, so
        // choosing an entry must go through a dialog first.
        ShadowAppOpsManager appOps = shadowOf((AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE));
        appOps.setMode(AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid(), context.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        Activity screen = open();
        menu(screen, 1, 0);

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Pressing the dialog's positive button must send the user to the system screen for
        // granting write-settings access.
        shadowOf(Looper.getMainLooper()).idle();
        // The settings screen is started for a result, and its package: URI points it at this app.
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:" + context.getPackageName(), settings.getDataString());
        // Neither a service run nor a ringtone default may result from the refused request.
        assertNull(shadowOf(harness.app).getNextStartedService());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
    }
}
