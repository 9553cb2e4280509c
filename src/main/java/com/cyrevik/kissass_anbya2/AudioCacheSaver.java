/*
 * IntentService that serializes the map registered under FILENAME into the app's private file of
 * that name and announces SAVED or ERROR by a local broadcast that carries FILENAME. It runs as a
 * foreground service under an ongoing notification that AudioCacheUpdater also uses. This service
 * handles requests one at a time on its worker thread, so its own saves never overlap.
 */
package com.cyrevik.kissass_anbya2;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.HashMap;

/** Writes the AudioCacheMap that AudioCacheService registered under FILENAME to that cache file. */
public class AudioCacheSaver extends IntentService {

    private static final String EXTRA = "com.cyrevik.kissass_anbya2.extra.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    // Started in the foreground by AudioCacheService.
    @Override
    public void onCreate() {
        super.onCreate();
        // This runs once per service instance, before any intent is handled. The notification id
        // is the same one AudioCacheUpdater uses, so both services show a single notification.
        startForeground(R.id.audio_cache_notification, notification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fn = intent.getStringExtra(EXTRA + "FILENAME");
        String result = "SAVED";
        try {
            write(this, fn, AudioCacheService.getCacheMap(fn));
        } catch (IOException e) {
            // Only I/O failures are turned into ERROR here.
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.cyrevik.kissass_anbya2.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA + "FILENAME", fn);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    static void write(Context context, String fn, AudioCacheMap map) throws IOException {
        // MODE_PRIVATE replaces any earlier contents of the file.
        try (ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(context.openFileOutput(fn, MODE_PRIVATE)))) {
            // The ConcurrentHashMap is copied into a HashMap, so the file holds a HashMap, which
            // AudioCacheLoader.read reads back through its Map cast.
            out.writeObject(new HashMap<>(map.items));
        }
    }

    /** The notification of the saver and the updater, on AudioCacheService's channel. */
    static Notification notification(Context context) {
        // Ongoing, so the user cannot dismiss it while a save or update is running.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.saving_audio_cache))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOngoing(true)
                .build();
    }
}
