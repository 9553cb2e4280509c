/*
 * Copies a bundled audio asset into the shared media store and makes it the device's default sound
 * of one type, on the IntentService worker thread, one intent at a time. onHandleIntent reads the
 * track, asset folder and sound type from the extras, turns away anything that is not an asset,
 * and hands the rest to copyToMediaStore. That method inserts a row and then writes the bytes
 * through the returned URI. The URI becomes the default. Every path ends in exactly one local
 * broadcast, so a screen waiting for the outcome always hears back.
 */
package com.cyrevik.kissass_anbya2;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Sets a track as the ringtone, notification sound or alarm sound. The screens have already
 * checked storage, live streams and telephony, and asked for WRITE_SETTINGS and storage. The track
 * is copied to the public directory of its type, entered in the media store with the flag of that
 * type and made the default; the outcome is a local RINGTONE_SET or ERROR broadcast.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        // The name is given to the worker thread that runs onHandleIntent.
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra("com.cyrevik.kissass_anbya2.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.cyrevik.kissass_anbya2.SetRingtoneService.AUDIO_FOLDER");
        // With no type extra the track becomes the ringtone.
        int type = intent.getIntExtra("com.cyrevik.kissass_anbya2.SetRingtoneService.RINGTONE_TYPE",
                RingtoneManager.TYPE_RINGTONE);
        // The result starts as the success action and is switched to ERROR on either failure path,
        // so the same intent is always sent.
        Intent result = new Intent("com.cyrevik.kissass_anbya2.SetRingtoneService.RINGTONE_SET");
        // Only a bundled file can be copied: a live stream has no end, and a remote track no file.
        if (!item.isAsset()) {
            result.setAction("com.cyrevik.kissass_anbya2.SetRingtoneService.ERROR");
            result.putExtra("com.cyrevik.kissass_anbya2.SetRingtoneService.ERROR_MESSAGE",
                    item.type.isLiveStream() ? "A live stream can't be set" : "Only a bundled track can be set");
        } else try {
            // The default is set only after the copy has finished and returned a URI, so a failed
            // copy never changes the current default.
            Uri uri = copyToMediaStore(item, folder, type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (IOException e) {
            result.setAction("com.cyrevik.kissass_anbya2.SetRingtoneService.ERROR");
            // toString gives the exception's class name as well as its message, for example
            // "java.io.IOException: The media store refused tone.wav".
            result.putExtra("com.cyrevik.kissass_anbya2.SetRingtoneService.ERROR_MESSAGE", e.toString());
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // A local broadcast reaches only receivers registered in this process through
        // LocalBroadcastManager.
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Enters the asset folder/url in the media store under Ringtones, Notifications or Alarms,
     * flagged as that type, and copies it there through the store.
     */
    private Uri copyToMediaStore(AudioItem item, String folder, int type) throws IOException {
        // Any type other than ringtone or notification, alarm included, goes to the Alarms
        // directory.
        String dirName = (type == RingtoneManager.TYPE_RINGTONE) ? Environment.DIRECTORY_RINGTONES
                : (type == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_ALARMS;
        // Only the last path segment becomes the file name, so a url of "a/b.wav" is stored as
        // "b.wav".
        String name = new File(item.url).getName();
        // The asset path joins the folder and the url with a slash, and try-with-resources closes
        // the input whether the copy succeeds or throws.
        try (InputStream in = getAssets().open(folder + "/" + item.url)) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            // With no title the file name is shown instead.
            values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : name);
            // The MIME type is guessed from the file name's extension only.
            values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
            values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
            // Exactly one of the three type flags is true, matching the directory chosen above;
            // IS_MUSIC is false so the track stays out of music lists.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            // Before Android 10 the store takes the file's path; from 10 on, a directory it owns.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, dirName);
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(dirName);
                dir.mkdirs();
                values.put(MediaStore.MediaColumns.DATA, new File(dir, name).getAbsolutePath());
            }
            // A null URI means the store took no row; it is turned into an IOException so
            // onHandleIntent reports it like any other failure.
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) {
                throw new IOException("The media store refused " + name);
            }
            try (OutputStream out = getContentResolver().openOutputStream(uri)) {
                byte[] buffer = new byte[8192];
                // read returns -1 at the end of the asset, and n may be less than the buffer, so
                // only n bytes are written each time.
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
            }
            return uri;
        }
    }
}
