package com.ixlerel.dev257677.app807177;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private static final String PREFIX = "com.ixlerel.dev257677.app807177.SetRingtoneService.";

    private Context context;
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
    }

    /** The intent a player's setAsSound sends. */
    private void setSound(String uri, int type) {
        Intent intent = new Intent(context, SetRingtoneService.class);
        intent.putExtra(PREFIX + "AUDIO_ITEM", new AudioItem(uri, "Track One", "", AudioItem.Type.ASSET));
        intent.putExtra(PREFIX + "AUDIO_FOLDER", "audio");
        intent.putExtra(PREFIX + "RINGTONE_TYPE", type);
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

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
    public void bundledTrackBecomesDefaultRingtoneNotificationAndAlarm() throws Exception {
        int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
        String[] dirs = { Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS };
        String[] flags = { MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM };
        byte[] asset = read(context.getAssets().open("audio/p1_track1.ogg"));
        for (int i = 0; i < types.length; i++) {
            setSound("p1_track1.ogg", types[i]);

            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(context, types[i]);
            assertArrayEquals(asset, read(context.getContentResolver().openInputStream(sound)));
            Cursor cursor = context.getContentResolver().query(sound, new String[] {
                    MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.MediaColumns.TITLE, flags[0], flags[1], flags[2] },
                    null, null, null);
            assertTrue(cursor.moveToFirst());
            assertEquals(dirs[i] + "/", cursor.getString(0));
            assertEquals("Track One", cursor.getString(1));
            for (int j = 0; j < flags.length; j++) {
                assertEquals(flags[j], i == j ? 1 : 0, cursor.getInt(2 + j));
            }
            cursor.close();
        }
        assertEquals(3, broadcasts.size());
        assertEquals(PREFIX + "RINGTONE_SET", broadcasts.get(2));
    }

    @Test
    public void missingTrackSendsErrorAndSetsNothing() {
        setSound("no_such_track.ogg", RingtoneManager.TYPE_ALARM);

        assertEquals(1, broadcasts.size());
        assertEquals(PREFIX + "ERROR", broadcasts.get(0));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM));
    }
}
