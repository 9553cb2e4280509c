/*
 * Exercises Audio24002 under Robolectric as a user would: it is opened from the launcher, bound to
 * the real AudioService, and driven by taps, long-press context menus, the seek bar and the
 * options menu. runServices hands AudioService intents to the bound service and the playlist
 * manager's intents to Manager, and keeps any others in started. Both bundled tones are registered
 * with MediaPlayer as 3000 ms long with a 100 ms preparation delay, so a playing track shows 0:03.
 * Live-stream tests serve status pages and playlists from a LoopbackServer, and teardown clears
 * the data sources and the shared playlistUrl.
 */
package com.cyrevik.kissass_anbya2;

import static com.cyrevik.kissass_anbya2.ScreenTestSupport.X;
import static com.cyrevik.kissass_anbya2.ScreenTestSupport.afterLookup;
import static com.cyrevik.kissass_anbya2.ScreenTestSupport.allowWriteSettings;
import static com.cyrevik.kissass_anbya2.ScreenTestSupport.assertSetsSound;
import static com.cyrevik.kissass_anbya2.ScreenTestSupport.asset;
import static com.cyrevik.kissass_anbya2.ScreenTestSupport.bindAudioService;
import static com.cyrevik.kissass_anbya2.ScreenTestSupport.fromLauncher;
import static com.cyrevik.kissass_anbya2.ScreenTestSupport.grantStorage;
import static com.cyrevik.kissass_anbya2.ScreenTestSupport.modes;
import static com.cyrevik.kissass_anbya2.ScreenTestSupport.openScreen;
import static com.cyrevik.kissass_anbya2.ScreenTestSupport.pick;
import static com.cyrevik.kissass_anbya2.ScreenTestSupport.rotate;
import static com.cyrevik.kissass_anbya2.ScreenTestSupport.runManager;
import static com.cyrevik.kissass_anbya2.ScreenTestSupport.savePlaylist;
import static com.cyrevik.kissass_anbya2.ScreenTestSupport.tint;
import static com.cyrevik.kissass_anbya2.ScreenTestSupport.withPlaylist;
import static com.cyrevik.kissass_anbya2.ScreenTestSupport.writeSettings;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Audio24002, the launcher's eighth screen, bound to the real AudioService and used as a user would. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ScreenTestSupport.ManagedDialogs.class)
public class Audio24002Test {

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> started = new ArrayList<>();
    /**
     * Holds the service instance itself rather than its controller, so tests call isPlaying,
     * getPosition and the mode getters directly.
     */
    private AudioService service;
    private ActivityController<? extends Audio24002> controller;
    private Audio24002 screen;

    /** The screen with a playlist among its tracks, which only its manager can expand. */
    public static class Screen extends Audio24002 {
        @Override
        public Resources getResources() {
            // Sends the screen's resource lookups through withPlaylist for Audio24002; the refresh
            // test builds this class directly.
            return withPlaylist(super.getResources(), Audio24002.class);
        }
    }

    /** The screen's manager, reading the same arrays. */
    public static class Manager extends Audio24002_PlaylistManager {
        @Override
        public Resources getResources() {
            // Reads resources through the same withPlaylist wrapper as Screen, so the list the
            // manager expands matches the screen's tracks.
            return withPlaylist(super.getResources(), Audio24002.class);
        }
    }

    @Before
    public void bindTheServiceAndKnowTheTones() throws Exception {
        for (String tone : new String[] {"tone1.wav", "tone2.wav"}) {
            // Each bundled tone gets 3000 ms of duration and a 100 ms preparation delay; other
            // sources get no entry here.
            ShadowMediaPlayer.addMediaInfo(asset("Audio24002/" + tone), new ShadowMediaPlayer.MediaInfo(3000, 100));
        }
        service = bindAudioService().get();
    }

    @After
    public void forgetTheTones() {
        DataSource.reset();
        // playlistUrl is static and shared by every test, so it is cleared after each one; the
        // refresh test sets it.
        ScreenTestSupport.playlistUrl = null;
    }

    /** Taps the eighth row of the launcher and starts the screen it asks for. */
    private void open() {
        // Row 7 of the launcher gives the intent the screen is started with.
        controller = openScreen(Audio24002.class, fromLauncher(7, Audio24002.class));
        screen = controller.get();
    }

    /** Runs the started services as the system would: AudioService and the manager here, the others kept. */
    private void runServices() {
        ScreenTestSupport.runServices(service, Manager.class, started, 100);
    }

    private View row(int position) {
        // Uses the child index, which matches the adapter position only while the first row is the
        // first child.
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(position);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private String text(int id) {
        // Looks the id up through the whole window's decor view.
        return text(screen.getWindow().getDecorView(), id);
    }

    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Long-presses the row and picks the labelled item of its context menu. */
    private void contextItem(int position, int label) {
        pick(row(position), label);
        // Idles the main looper so work posted by the picked item runs. It does not run services;
        // callers that need them call runServices.
        ShadowLooper.idleMainLooper();
    }

    /** Asks for the row's track info, waits for the lookup and gives the dialog shown last. */
    private Dialog trackInfo(int position) throws Exception {
        contextItem(position, R.string.audio_context_menu_track_info);
        // Returns whatever dialog afterLookup gives for the lookup that contextItem just started
        // through metadataTask.
        return afterLookup(screen.metadataTask);
    }

    /** Saves a playlist file of these tracks and has the screen's manager load it. */
    private void managerLoads(String[] files, String[] titles, String[] types) throws Exception {
        // Titles are passed as the descriptions too, which is why a loaded track's description
        // equals its title.
        savePlaylist(24002, files, titles, titles, types);
        // The manager is run with the load intent directly, outside runServices, so the list holds
        // the saved tracks before the test goes on.
        runManager(Audio24002_PlaylistManager.class,
                Audio24002_PlaylistManager.createLoadIntent(app, "Audio24002_playlist.json"));
    }

    @Test
    public void opensWithItsTitleItsTracksAndNoTrack() {
        open();
        assertEquals("Playlist 8", screen.getSupportActionBar().getTitle());
        // Both rows are laid out as children, so row() can reach them by index.
        assertEquals(2, ((RecyclerView) screen.findViewById(R.id.recycler)).getChildCount());
        assertEquals("Morning tone 8", text(row(0), R.id.row_title));
        assertEquals("A short evening tone", text(row(1), R.id.row_description));
        assertEquals("No track", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertFalse(screen.findViewById(R.id.seekbar).isEnabled());
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));
    }

    @Test
    public void aTappedTrackPlaysAndTheControlsActOnTheService() throws Exception {
        open();
        row(0).performClick();
        runServices();
        assertTrue(service.isPlaying());
        assertEquals("Morning tone 8", text(R.id.track_title));
        // The registered 3000 ms duration shows as 0:03.
        assertEquals("0:03", text(R.id.time_total));
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // The clock moves 1000 ms. The progress is checked only as a lower bound, while the label
        // must read 0:01.
        assertTrue(seekBar.getProgress() >= 1000);
        assertEquals("0:01", text(R.id.time_current));
        StartApp.screenshot(screen.getWindow().getDecorView(), "target/Audio24002.png");

        screen.findViewById(R.id.pause).performClick();
        runServices();
        assertTrue(service.isPaused());
        assertTrue(shown(R.id.play));
        screen.findViewById(R.id.play).performClick();
        runServices();
        assertTrue(service.isPlaying());

        screen.findViewById(R.id.next).performClick();
        runServices();
        assertEquals("Evening tone 8", text(R.id.track_title));
        screen.findViewById(R.id.prev).performClick();
        runServices();
        // After next and prev the service is back on track 0.
        assertEquals("Morning tone 8", service.getCurrentItem().title);

        // Seeking to 2500 ms shows 0:02, so the label drops the part of a second instead of
        // rounding up.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2500, true);
        ShadowLooper.idleMainLooper();
        assertEquals(2500, service.getPosition());
        assertEquals("0:02", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFromTheButtonsAndTheMenuAreShownToastedAndKept() {
        open();
        ImageView shuffle = screen.findViewById(R.id.indicator_shuffle);
        ImageView repeat = screen.findViewById(R.id.indicator_repeat);
        // tint gives the colour filter expected for the colour resource, so indicator states
        // compare by equality.
        assertEquals(tint(R.color.icon_inactive), shuffle.getColorFilter());
        shuffle.performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(tint(R.color.icon_active), shuffle.getColorFilter());
        assertEquals(Playlist.PlaylistMode.SHUFFLE, service.getPlaylistMode());
        assertEquals("SHUFFLE", modes().getString("PLAYLIST_MODE", null));

        // Each tap moves repeat one step: ONE_TRACK, then ALL_TRACKS, then OFF. Each step gets its
        // own toast and icon, and the name is saved under REPEAT_MODE.
        String[] toasts = {"Repeating the current song", "Repeating all songs", "Repeat is off"};
        int[] icons = {R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp, R.drawable.ic_repeat_black_24dp};
        Playlist.RepeatMode[] repeatModes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        for (int i = 0; i < 3; i++) {
            repeat.performClick();
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(icons[i], shadowOf(repeat.getDrawable()).getCreatedFromResId());
            assertEquals(repeatModes[i], service.getRepeatMode());
            assertEquals(repeatModes[i].name(), modes().getString("REPEAT_MODE", null));
        }
        // Once repeat is OFF the indicator falls back to the inactive tint, even though it keeps
        // the plain repeat icon.
        assertEquals(tint(R.color.icon_inactive), repeat.getColorFilter());

        // The menu changes the modes without a toast.
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        assertEquals(tint(R.color.icon_inactive), shuffle.getColorFilter());
        assertEquals(tint(R.color.icon_active), repeat.getColorFilter());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        // The latest toast is still the last one from the button taps, which shows the menu items
        // raised none.
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());

        controller.recreate();
        screen = controller.get();
        // Unlike Audio24001, the recreated screen's menu already carries the stored modes, with no
        // invalidate or idle first.
        assertTrue(shadowOf(screen).getOptionsMenu().findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(shadowOf(screen).getOptionsMenu().findItem(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void trackInfoShowsAFilesTagsAndSurvivesARotation() throws Exception {
        DataSource tone = asset("Audio24002/tone1.wav");
        ShadowMediaMetadataRetriever.addMetadata(tone, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata(tone, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(tone, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        open();
        Dialog dialog = trackInfo(0);
        assertTags(dialog);
        // rotate gives the dialog shown after the turn, and it must be a new one carrying the same
        // tags.
        assertNotSame(dialog, dialog = rotate(controller));
        screen = controller.get();
        assertTags(dialog);
    }

    private static void assertTags(Dialog dialog) {
        assertTrue(dialog.isShowing());
        View info = dialog.getWindow().getDecorView();
        assertEquals("Morning tone 8", text(info, R.id.title_text));
        assertEquals("The Band", text(info, R.id.artist_text));
        assertEquals("Tones", text(info, R.id.album_text));
        assertEquals("1999", text(info, R.id.year_text));
        assertEquals("A short morning tone", text(info, R.id.description_text));
        // A file has no stream status, so the status view stays gone.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsStatusAndABadStatusPageIsNotAskedAgain() throws Exception {
        // radio serves a status line; web serves an ordinary page at the same path, which gives no
        // status.
        try (LoopbackServer radio = new LoopbackServer().serve("/7.html", "text/html",
                "<html><body>12,1,40,100,9,128,Now On Air</body></html>");
                LoopbackServer web = new LoopbackServer().serve("/7.html", "text/html", "<html><body>It works!</body></html>")) {
            open();
            managerLoads(new String[] {radio.url("/live"), web.url("/live")}, new String[] {"Radio", "Web"},
                    new String[] {"live", "live"});
            assertEquals("Radio", text(row(0), R.id.row_title));

            View info = trackInfo(0).getWindow().getDecorView();
            // The title is the track title, a blank line, then the song from the status line's
            // last field.
            assertEquals("Radio\n\nNow On Air", text(info, R.id.title_text));
            // Worked from 12,1,40,100,9,128,Now On Air: listeners 12 with unique 9, peak 40,
            // maximum 100, bitrate 128.
            assertEquals("Stream is online\nListeners: 12 (9 unique)\nPeak listeners: 40\nMaximum listeners: 100\n"
                    + "Bitrate: 128 kbps", text(info, R.id.shoutcast_text));
            ShadowDialog.getLatestDialog().dismiss();

            // A page that is no status line gives the title alone, and the stream is not looked up again.
            for (int i = 0; i < 2; i++) {
                // The first pass runs the lookup and waits for it. The second pass shows that no
                // task starts, yet a dialog still appears after idling.
                if (i == 0) {
                    trackInfo(1);
                } else {
                    pick(row(1), R.string.audio_context_menu_track_info);
                    assertNull(screen.metadataTask);
                    ShadowLooper.idleMainLooper();
                }
                Dialog dialog = ShadowDialog.getLatestDialog();
                assertTrue(dialog.isShowing());
                assertEquals("Web", text(dialog.getWindow().getDecorView(), R.id.title_text));
                assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
                dialog.dismiss();
            }
            // The page that gave no status is remembered by its stream URL, which is what skipped
            // the second lookup.
            assertEquals(web.url("/live"), screen.lastBadHtml);
        }
    }

    @Test
    public void trackInfoThatCannotBeReadGivesTheErrorToastOrTheTitleAndDescription() throws Exception {
        // The progress dialog is back after a rotation, but its track went with the lookup's result.
        open();
        pick(row(0), R.string.audio_context_menu_track_info);
        Bundle state = new Bundle();
        controller.saveInstanceState(state);
        // Removing this key keeps the progress dialog in the saved state but drops the track it
        // was for.
        state.remove("GettingTrackInfo");
        controller.pause().stop().destroy();
        // A fresh screen is built from the edited state, so it restores the dialog with no lookup
        // behind it.
        controller = Robolectric.buildActivity(Audio24002.class).setup(state);
        screen = controller.get();
        ShadowLooper.idleMainLooper();
        // The restored progress dialog closes and the failure toast appears in its place.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());

        // A bundled file that cannot be opened gives its title and description.
        managerLoads(new String[] {"missing.wav"}, new String[] {"Lost"}, new String[] {"asset"});
        View info = trackInfo(0).getWindow().getDecorView();
        assertEquals("Lost", text(info, R.id.title_text));
        // managerLoads passes the titles as descriptions, so the unreadable file shows Lost twice.
        assertEquals("Lost", text(info, R.id.description_text));
        // With no tags read, the artist line is hidden.
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void ringtoneNotificationAndAlarmGoToTheServiceThroughBothPermissionSteps() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Write-settings access starts errored, so the first request needs the settings step and
        // then storage.
        writeSettings(AppOpsManager.MODE_ERRORED);
        open();
        contextItem(1, R.string.audio_context_menu_ringtone);
        allowWriteSettings(screen, Activity.RESULT_OK);
        grantStorage(screen);
        contextItem(1, R.string.audio_context_menu_notification_sound);
        contextItem(1, R.string.audio_context_menu_alarm_sound);
        // Services run once, at the end, so all three requests are in started together.
        runServices();
        assertEquals(3, started.size());
        // One type per request, in the order the items were picked: ringtone, notification, alarm.
        int[] types = {1, 2, 4};
        for (int i = 0; i < 3; i++) {
            assertSetsSound(started.get(i), "Evening tone 8", "Audio24002", types[i]);
        }
    }

    @Test
    public void sharesATrackAndWhatIsPlaying() {
        open();
        contextItem(1, R.string.audio_context_menu_share);
        // getNextStartedActivity removes the intent it returns, so the later share is read fresh.
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Evening tone 8", share.getStringExtra(Intent.EXTRA_TEXT));
        row(0).performClick();
        runServices();
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Morning tone 8", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshExpandsTheListAgainThroughItsManagerWithTheSpinnerAndStopStopsPlayback() throws Exception {
        try (LoopbackServer server = new LoopbackServer()) {
            // The playlist holds one entry titled Live that points back at this server's /live.
            server.serve("/radio.m3u", "audio/x-mpegurl", "#EXTM3U\n#EXTINF:-1,Live\n" + server.url("/live") + "\n");
            // Set before the screen is built, so Screen and Manager see this URL through
            // withPlaylist.
            ScreenTestSupport.playlistUrl = server.url("/radio.m3u");
            // Screen is built directly with no launcher intent, and made visible so its rows lay
            // out.
            controller = Robolectric.buildActivity(Screen.class).setup().visible();
            screen = controller.get();
            runServices();
            MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
            assertFalse(refresh.isActionViewExpanded());
            // The first runServices lets the manager expand the list to three rows before refresh
            // is tried.
            assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());

            shadowOf(screen).clickMenuItem(R.id.refresh);
            Intent expand = shadowOf(app).peekNextStartedService();
            assertEquals(X + "Audio24002.PlaylistManager.action.EXPAND", expand.getAction());
            // The spinner shows while the EXPAND intent waits; runServices then delivers it to
            // Manager.
            assertTrue(refresh.isActionViewExpanded());
            runServices();
            assertFalse(refresh.isActionViewExpanded());
            // The row the refresh added is titled from the m3u entry.
            assertEquals("Live", text(row(2), R.id.row_title));

            row(0).performClick();
            runServices();
            assertTrue(service.isPlaying());
            shadowOf(screen).clickMenuItem(R.id.stop);
            runServices();
            assertTrue(service.isStopped());
            // Stop resets the screen to the placeholder title and the play button.
            assertEquals("No track", text(R.id.track_title));
            assertTrue(shown(R.id.play));
        }
    }
}
