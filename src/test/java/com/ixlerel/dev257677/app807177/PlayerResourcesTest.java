package com.ixlerel.dev257677.app807177;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlayerResourcesTest {

    private static final String[] PLAYERS = {
            "1593523729_6f4727852d", "1593525414_1418547782", "1593525997_8be0a685a1", "1593526533_db1b83d296",
            "1593526964_0c89067c19", "1593594357_13203fba15", "1593594635_0fffa8e889", "1595088649_988b9afffc"
    };

    @Test
    public void everyPlaylistIsParallelItsAssetsOpenUncompressedAndItsUrlsStayOnThisMachine() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Resources res = context.getResources();
        String pkg = context.getPackageName();
        for (String id : PLAYERS) {
            String prefix = "Audioplayer_" + id;
            assertTrue(context.getString(res.getIdentifier(prefix + "_activity_title", "string", pkg)).length() > 0);
            assertTrue(res.getIdentifier("audio_list_row_audioplayer_" + id, "layout", pkg) != 0);
            String[] files = res.getStringArray(res.getIdentifier(prefix + "_track_files", "array", pkg));
            String[] types = res.getStringArray(res.getIdentifier(prefix + "_track_types", "array", pkg));
            assertEquals(files.length, res.getStringArray(res.getIdentifier(prefix + "_track_titles", "array", pkg)).length);
            assertEquals(files.length, res.getStringArray(res.getIdentifier(prefix + "_track_descriptions", "array", pkg)).length);
            assertEquals(files.length, types.length);
            for (int i = 0; i < files.length; i++) {
                if (AudioItem.Type.parse(types[i], files[i]) == AudioItem.Type.ASSET) {
                    AssetFileDescriptor fd = context.getAssets().openFd("audio/" + files[i]);
                    assertTrue(files[i], fd.getLength() > 1000);
                } else {
                    assertEquals(files[i], "127.0.0.1", Uri.parse(files[i]).getHost());
                }
            }
        }
    }

    @Test
    public void formatStringsTakeTheirArgumentsInOrder() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("Listening to Song", context.getString(R.string.listening_to, "Song"));
        assertEquals("Listeners: 7 (5 unique)", context.getString(R.string.metadata_current_listeners, 7, 5));
        assertEquals("Bitrate: 128 kbps", context.getString(R.string.metadata_bitrate, 128));
    }
}
