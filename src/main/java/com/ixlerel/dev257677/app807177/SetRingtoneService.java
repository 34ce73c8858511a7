/*
 * Runs each request on the IntentService worker thread, one request at a time. It reads the track,
 * asset folder and sound type from the extras and builds the MediaStore row. It then writes the
 * audio through MediaStore on Android 10 and later, or as a file in the public directory before
 * that, and sets it as the default. The outcome is sent only as a local broadcast, RINGTONE_SET on
 * success or ERROR on any exception, so callers must register with LocalBroadcastManager to learn
 * it.
 */
package com.ixlerel.dev257677.app807177;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a bundled or remote track to the shared ringtone, notification or alarm folder, registers it with
 * MediaStore and makes it the default sound of that type.
 */
public class SetRingtoneService extends IntentService {
    private static final String AUDIO_ITEM = "com.ixlerel.dev257677.app807177.SetRingtoneService.AUDIO_ITEM";
    private static final String AUDIO_FOLDER = "com.ixlerel.dev257677.app807177.SetRingtoneService.AUDIO_FOLDER";
    private static final String RINGTONE_TYPE = "com.ixlerel.dev257677.app807177.SetRingtoneService.RINGTONE_TYPE";
    /**
     * Action names of the two result broadcasts.
     */
    private static final String RINGTONE_SET = "com.ixlerel.dev257677.app807177.SetRingtoneService.RINGTONE_SET";
    private static final String ERROR = "com.ixlerel.dev257677.app807177.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        try {
            AudioItem audioItem = intent.getParcelableExtra(AUDIO_ITEM);
            String folder = intent.getStringExtra(AUDIO_FOLDER);
            // A missing type extra means TYPE_RINGTONE.
            int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

            // For a bundled track the uri is relative to the asset root, or to the folder when one
            // is given, e.g. folder "sounds" and uri "bell.mp3" open "sounds/bell.mp3"; a remote
            // track ignores this path.
            String assetPath = (folder == null || folder.length() == 0)
                    ? audioItem.uri : folder + "/" + audioItem.uri;
            String directory = getDirectoryForType(type);
            // Only the uri's last path segment is kept as the file name, e.g. "sounds/bell.mp3"
            // becomes "bell.mp3".
            String fileName = new File(audioItem.uri).getName();

            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, audioItem.title);
            // The MIME type is looked up from the file extension; an unknown extension stores
            // null.
            values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton()
                    .getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(fileName)));
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

            // The input is opened before the branch. The Q branch closes it itself when the insert
            // fails; otherwise copy closes it in its finally block.
            InputStream in = audioItem.isAsset() ? getAssets().open(assetPath) : new URL(audioItem.uri).openStream();
            Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            Uri soundUri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // MediaStore creates the file in the shared folder; the track is written through it
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
                // On Q and later, insert creates the file under RELATIVE_PATH, e.g. "Ringtones/",
                // and the returned uri is the only handle to write it through.
                soundUri = getContentResolver().insert(contentUri, values);
                if (soundUri == null) {
                    in.close();
                    throw new IOException("MediaStore refused " + fileName);
                }
                copy(in, getContentResolver().openOutputStream(soundUri));
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                // The mkdirs result is not checked; if the directory cannot be made, the
                // FileOutputStream below throws and ERROR is broadcast.
                dir.mkdirs();
                File file = new File(dir, fileName);
                copy(in, new FileOutputStream(file));
                String path = file.getAbsolutePath();
                values.put(MediaStore.MediaColumns.DATA, path);
                // A file set before is registered anew
                getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
                soundUri = getContentResolver().insert(contentUri, values);
                if (soundUri == null) {
                    throw new IOException("MediaStore refused " + path);
                }
            }

            // Any exception from writing the system default, like every failure above, is caught
            // below and ends in the ERROR broadcast.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
            broadcastManager.sendBroadcast(new Intent(RINGTONE_SET));
        } catch (Exception e) {
            broadcastManager.sendBroadcast(new Intent(ERROR));
        }
    }

    /**
     * Only the notification and alarm types get their own folders; TYPE_RINGTONE and any other
     * value map to the ringtones folder.
     */
    private static String getDirectoryForType(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }

    /**
     * Copies in 8 KB chunks until read returns -1. Both streams are closed here even on failure,
     * so a caller must not use or close them afterwards.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            in.close();
            out.close();
        }
    }
}
