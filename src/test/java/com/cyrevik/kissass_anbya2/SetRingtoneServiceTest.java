/*
 * Checks that SetRingtoneService, started with the intent a screen sends, copies a bundled asset
 * into the media folder of the chosen sound type, makes it the default for that type and answers
 * RINGTONE_SET, or answers ERROR with a message and sets nothing. A receiver registered before
 * each test collects every answer; set clears the list, runs the service synchronously and
 * requires exactly one answer.
 */
package com.cyrevik.kissass_anbya2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver registered in listen and read by set.
     */
    private final List<Intent> answers = new ArrayList<>();

    @Before
    public void listen() {
        // The filter every screen registers.
        IntentFilter filter = new IntentFilter("com.cyrevik.kissass_anbya2.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.cyrevik.kissass_anbya2.SetRingtoneService.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answers.add(intent);
            }
        }, filter);
    }

    /** Starts the service with the intent a screen sends, and returns its one answer. */
    private Intent set(AudioItem item, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra("com.cyrevik.kissass_anbya2.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.cyrevik.kissass_anbya2.SetRingtoneService.AUDIO_FOLDER", "Audio23994");
        intent.putExtra("com.cyrevik.kissass_anbya2.SetRingtoneService.RINGTONE_TYPE", type);
        // Answers from an earlier call would otherwise be counted.
        answers.clear();
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        // LocalBroadcastManager delivers on the main looper, so without this answers stays empty.
        ShadowLooper.idleMainLooper();
        // Exactly one answer, success or error, for each start.
        assertEquals(1, answers.size());
        return answers.get(0);
    }

    @Test
    public void setsAnAssetAsEachTypeOfSound() throws Exception {
        // The expected bytes, read straight from the asset.
        byte[] tone;
        try (InputStream in = app.getAssets().open("Audio23994/tone1.wav")) {
            tone = in.readAllBytes();
        }
        // The three arrays line up by index: type i goes to folder i and sets flag column i.
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] dirs = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM};
        for (int i = 0; i < types.length; i++) {
            // The same asset is set for each type in turn; each run must move that type's default.
            Intent answer = set(new AudioItem("tone1.wav", "Tone", null, AudioItem.Type.ASSET), types[i]);
            assertEquals("com.cyrevik.kissass_anbya2.SetRingtoneService.RINGTONE_SET", answer.getAction());

            // The default the service wrote for this type; it points to a MediaStore row.
            Uri chosen = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
            try (Cursor entry = app.getContentResolver().query(chosen, null, null, null, null)) {
                assertTrue(entry.moveToFirst());
                File file = new File(entry.getString(entry.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)));
                // The copy lies in the folder of its type, for example
                // Environment.DIRECTORY_ALARMS for TYPE_ALARM.
                assertEquals(dirs[i], file.getParentFile().getName());
                assertArrayEquals(tone, Files.readAllBytes(file.toPath()));
                for (int j = 0; j < flags.length; j++) {
                    // Only the chosen type's flag is 1; the message names the column that differs.
                    assertEquals(flags[j], i == j ? 1 : 0, entry.getInt(entry.getColumnIndexOrThrow(flags[j])));
                }
            }
        }
    }

    @Test
    public void answersErrorForAMissingTrackOrALiveStream() {
        Intent missing = set(new AudioItem("missing.wav", "Gone", null, AudioItem.Type.ASSET), RingtoneManager.TYPE_ALARM);
        // Named like a bundled file, so only the type keeps it out.
        Intent live = set(new AudioItem("tone1.wav", "Radio", null, AudioItem.Type.LIVE), RingtoneManager.TYPE_ALARM);
        for (Intent answer : new Intent[] {missing, live}) {
            assertEquals("com.cyrevik.kissass_anbya2.SetRingtoneService.ERROR", answer.getAction());
            assertNotNull(answer.getStringExtra("com.cyrevik.kissass_anbya2.SetRingtoneService.ERROR_MESSAGE"));
        }
        // Neither failed call set an alarm, so none is set.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }
}
