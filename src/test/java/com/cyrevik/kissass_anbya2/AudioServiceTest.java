/*
 * Drives AudioService under Robolectric by sending it start commands and recording the local
 * broadcasts it sends in reply, while reading its state through the service object its binder
 * hands out. Setup gives every media source a fake 2000 ms duration, creates the service with a
 * START intent and registers one receiver for five broadcast actions. That receiver flattens each
 * broadcast into a short string, so a test can compare a whole sequence in one assertion. Each
 * test then sends PLAY or PAUSE through command and idles the main looper, so the service's posted
 * work and the fake player advance before anything is checked.
 */
package com.cyrevik.kissass_anbya2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Every action and extra name below is built by appending to this prefix, so a rename in the
     * service's names must be mirrored here.
     */
    private static final String X = "com.cyrevik.kissass_anbya2.";

    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver in arrival order; tests clear it between phases so each assertion
     * sees only the broadcasts caused by the steps after the clear.
     */
    private final List<String> received = new ArrayList<>();
    /**
     * Owns the service lifecycle for one test; destroy tears it down after each test.
     */
    private ServiceController<AudioService> controller;
    private AudioService service;

    @Before
    public void bindAndListen() {
        // Every data source reports a 2000 ms duration with no preparation delay, so the
        // end-of-track timings in the playback test are counted from 2000 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        Intent start = new Intent(X + "audio.action.START", null, ctx, AudioService.class).putExtra(X + "extra.PLAYER_TYPE", 0);
        controller = Robolectric.buildService(AudioService.class, start).create();
        // The binder is cast to ServiceBinder and the service is read from its serviceReference,
        // so the test holds the same instance the controller created and receives commands
        // through.
        service = ((ServiceBinder<AudioService>) controller.get().onBind(start)).serviceReference.get();
        IntentFilter filter = new IntentFilter(X + "broadcast.STATE_CHANGED");
        for (String action : new String[] {"POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(X + "broadcast." + action);
        }
        // An intent filter rejects any intent whose categories it does not list, so the default
        // category is added so that broadcasts carrying it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(ctx).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The prefix is stripped and the extras are appended in the fixed order below, so
                // X + "broadcast.STATE_CHANGED" with a STATE extra becomes "STATE_CHANGED
                // Playing", and a position update becomes "POSITION_CHANGED 500".
                String action = intent.getAction().substring((X + "broadcast.").length());
                String[] extras = {"STATE", "SEEK_POSITION", "NOW_PLAYING_TEXT", "ERROR_MESSAGE"};
                for (String extra : extras) {
                    // An extra is appended only when present, so a broadcast without any of them,
                    // such as TRACK_CHANGED, stays a bare action name.
                    if (intent.hasExtra(X + "extra." + extra)) {
                        action += " " + intent.getExtras().get(X + "extra." + extra);
                    }
                }
                received.add(action);
            }
        }, filter);
    }

    @After
    public void destroy() {
        controller.destroy();
    }

    /**
     * Sends one start command carrying an action and track index, then idles the main looper so
     * that handlers posted by the service run before the caller asserts.
     */
    private void command(String action, int trackIndex) {
        controller.withIntent(new Intent(action, null, ctx, AudioService.class)
                .putExtra(X + "extra.TRACK_INDEX", trackIndex).putExtra(X + "extra.PLAYER_TYPE", 0)).startCommand(0, 1);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void playsAnAssetTrackPausesSeeksAndAdvancesAtItsEnd() {
        service.setPlaylist(PlaylistTest.screenPlaylist(ctx));
        command(service.getPlayAction(), 0);
        assertEquals(List.of("NOW_PLAYING_TEXT_CHANGED Morning tone 1", "TRACK_CHANGED", "STATE_CHANGED Preparing",
                "STATE_CHANGED Playing", "POSITION_CHANGED 0"), received);
        assertEquals(2000, service.getDuration());
        // The foreground notification's content intent must reopen the Audio23994 screen with
        // fromNotification set.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        Intent reopen = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("com.cyrevik.kissass_anbya2.Audio23994", reopen.getComponent().getClassName());
        assertTrue(reopen.getBooleanExtra("fromNotification", false));

        received.clear();
        command(service.getPauseAction(), 0);
        // seekTo is called directly, so the looper is idled again to deliver its POSITION_CHANGED
        // broadcast.
        service.seekTo(500);
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("STATE_CHANGED Paused", "POSITION_CHANGED 500"), received);
        assertTrue(shadowOf(service).isForegroundStopped());

        command(service.getPlayAction(), 0);
        // A play after a pause resumes at the seek position of 500 ms instead of restarting the
        // track.
        assertEquals("resumed where it was paused", 500, service.getPosition());
        received.clear();
        // From 500 ms into a 2000 ms track, 1500 ms remain, so the first track ends inside this
        // 1600 ms window and playback moves to the second track.
        ShadowLooper.idleMainLooper(1600, TimeUnit.MILLISECONDS);
        assertTrue(received.toString(), received.contains("TRACK_CHANGED"));
        assertEquals("Evening tone 1", service.getNowPlayingText());
        assertTrue(service.isPlaying());

        // A further 2100 ms outlasts the second track's 2000 ms, and with repeat left off there is
        // no next track.
        ShadowLooper.idleMainLooper(2100, TimeUnit.MILLISECONDS);
        assertTrue("repeat OFF stops after the last track", service.isStopped());
        assertEquals("STATE_CHANGED Stopped", received.get(received.size() - 1));
    }

    @Test
    public void aBadTrackIsReportedByTheErrorBroadcast() {
        // A one-track list whose single asset file does not exist, built through the expander, so
        // preparing it has to fail.
        service.setPlaylist(new Playlist.PlaylistExpander("Audio23994/playlist_234847_62321_23994", null)
                .expand(new String[] {"missing.wav"}, new String[] {"Lost"}, new String[] {""}, new String[] {"asset"})
                .build());
        command(service.getPlayAction(), 0);
        // The error is the last broadcast, and its message is the formatted string resource filled
        // with the track title "Lost".
        assertEquals("ERROR " + ctx.getString(R.string.audio_unable_to_play, "Lost"), received.get(received.size() - 1));
        assertTrue(service.isStopped());
    }

    @Test
    public void aPlayForAPlaylistItDoesNotHoldWaitsForTheManagerToLoadIt() {
        // LoadTarget is never run; the PendingIntent only needs a component, and Robolectric
        // records the start instead of performing it.
        Intent load = new Intent("load", null, ctx, LoadTarget.class);
        // A PLAY for a playlist the service does not hold carries the playlist id, the wanted
        // index, a title to show meanwhile, and a PendingIntent for loading the playlist.
        controller.withIntent(new Intent(service.getPlayAction(), null, ctx, AudioService.class)
                .putExtra(X + "extra.TRACK_INDEX", 1)
                .putExtra(X + "extra.PLAYLIST_ID", "Audio23994/playlist_234847_62321_23994")
                .putExtra(X + "extra.TITLE", "Evening tone 1")
                .putExtra(X + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(ctx, 0, load, PendingIntent.FLAG_IMMUTABLE)))
                .startCommand(0, 1);
        ShadowLooper.idleMainLooper();
        // The service fired the load PendingIntent, which Robolectric records as a service started
        // on the application.
        assertEquals("load", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());
        assertEquals("Evening tone 1", service.getNowPlayingText());

        Playlist loaded = PlaylistTest.screenPlaylist(ctx);
        // Delivered through the static callback; the service adopts this very instance and starts
        // the waiting index 1.
        AudioService.onPlaylistLoaded(loaded);
        ShadowLooper.idleMainLooper();
        assertSame(loaded, service.getPlaylist());
        assertSame(loaded.getItem(1), service.getCurrentItem());
        assertTrue(service.isPlaying());
    }

    @Test
    public void aWaitingPlayWithoutATrackIndexStartsTheFirstTrackOnceLoaded() {
        // No TRACK_INDEX or load intent is given, and the playlist arrives before the looper is
        // idled.
        controller.withIntent(new Intent(service.getPlayAction(), null, ctx, AudioService.class)
                .putExtra(X + "extra.PLAYLIST_ID", "Audio23994/playlist_234847_62321_23994")).startCommand(0, 1);
        Playlist loaded = PlaylistTest.screenPlaylist(ctx);
        AudioService.onPlaylistLoaded(loaded);
        ShadowLooper.idleMainLooper();
        // The missing index defaults to the first track.
        assertSame(loaded.getItem(0), service.getCurrentItem());
        assertTrue(service.isPlaying());
    }

    /** Only a target for the load PendingIntent. */
    static class LoadTarget {
    }
}
