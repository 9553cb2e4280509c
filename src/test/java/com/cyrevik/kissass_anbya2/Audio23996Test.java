/*
 * Drives the Audio23996 screen end to end under Robolectric: each test opens it as the launcher
 * would, then taps rows, buttons, menus and dialogs and checks both the views and the AudioService
 * bound in setup. Commands the screen sends are handed over by runService, which also gathers the
 * other started intents into started. runManager then passes those intents to the screen's
 * playlist manager on the test thread. Setup registers both tone assets with ShadowMediaPlayer as
 * 3000 ms long, so a played track shows 0:03. Track-info tests wait on screen.trackInfoTask
 * through afterLookup before reading the dialog.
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
import static com.cyrevik.kissass_anbya2.ScreenTestSupport.runServices;
import static com.cyrevik.kissass_anbya2.ScreenTestSupport.savePlaylist;
import static com.cyrevik.kissass_anbya2.ScreenTestSupport.tint;
import static com.cyrevik.kissass_anbya2.ScreenTestSupport.withPlaylist;
import static com.cyrevik.kissass_anbya2.ScreenTestSupport.writeSettings;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.media.MediaMetadataRetriever;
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

/** Audio23996 opened from the launcher, bound to the real AudioService, used as a user would. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ScreenTestSupport.ManagedDialogs.class)
public class Audio23996Test {

    /**
     * Playlist files and the manager's load intent are created against this application.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Intents the screen started that runService did not hand to the bound service; runManager
     * replays and then clears them, and the ringtone test counts them.
     */
    private final List<Intent> started = new ArrayList<>();
    /**
     * The one service bound in setup; assertions read its play state, position, modes and current
     * item directly rather than through the views.
     */
    private AudioService service;
    /**
     * A wildcard type so the same field can hold the controller built for the ExpandableScreen
     * subclass in the refresh test.
     */
    private ActivityController<? extends Audio23996> controller;
    /**
     * Every helper reads views from this instance, so after recreate or rotate it must be
     * reassigned from controller.get(), as the tests do, or the helpers would read the discarded
     * activity.
     */
    private Audio23996 screen;

    /** The screen with one more track, a playlist file to expand: so its menu offers Refresh. */
    public static class ExpandableScreen extends Audio23996 {
        @Override
        public Resources getResources() {
            return withPlaylist(super.getResources(), Audio23996.class);
        }
    }

    @Before
    public void bindTheServiceAndKnowTheTones() throws Exception {
        // Registered before any screen opens, so preparing either tone finds a 3000 ms duration
        // and a 100 ms preparation delay.
        for (String tone : new String[] {"tone1.wav", "tone2.wav"}) {
            ShadowMediaPlayer.addMediaInfo(asset("Audio23996/" + tone), new ShadowMediaPlayer.MediaInfo(3000, 100));
        }
        // Bound once per test before the screen opens, so the screen's commands and the test's
        // assertions meet on this same instance.
        service = bindAudioService().get();
    }

    @After
    public void forgetTheTones() {
        // Runs after every test, pass or fail, so the data sources registered in setup do not
        // carry over into the next test.
        DataSource.reset();
    }

    /** Taps the screen's row in the launcher and starts what it asks for. */
    private Audio23996 open() {
        // Row index 1 is the launcher's second row; the Audio23997 tests use 2 for the third.
        controller = openScreen(Audio23996.class, fromLauncher(1, Audio23996.class));
        screen = controller.get();
        return screen;
    }

    /** Hands the screen's commands to the bound service, as the system would, and keeps the other started services. */
    private void runService() {
        // Tests call this after each tap and before checking the service or the controls that
        // reflect its state.
        runServices(service, null, started, 100);
    }

    private View row(int position) {
        // getChildAt counts laid-out children, not adapter positions, so it matches a track only
        // while the list starts at its first row, as it does with two tracks.
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(position);
    }

    private String text(View root, int id) {
        // Casts without a check, so id must name a TextView under root; any other id fails the
        // test with a ClassCastException or a NullPointerException.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private String text(int id) {
        // Searches from the window's decor view, so it finds any view in the screen's window, not
        // just those in the list.
        return text(screen.getWindow().getDecorView(), id);
    }

    private boolean shown(int id) {
        // INVISIBLE and GONE both count as not shown here.
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Long-presses the row and picks the labelled item of its context menu. */
    private void contextItem(int position, int label) {
        pick(row(position), label);
        // Runs what the menu pick posted, so the screen's reaction is in place before the caller
        // checks it.
        ShadowLooper.idleMainLooper();
    }

    /** Waits for the track-info lookup, then shows its result. */
    private Dialog trackInfo(int position) throws Exception {
        contextItem(position, R.string.audio_context_menu_track_info);
        // The task field is read after the pick, so it holds the lookup that this pick began.
        return afterLookup(screen.trackInfoTask);
    }

    /** Has the screen's playlist manager handle what the screen asked of it, on this thread. */
    private void runManager() {
        // Runs the service first so the manager intents the screen started land in started.
        runService();
        for (Intent intent : started) {
            // Each intent is handled in start order on this thread.
            ScreenTestSupport.runManager(Audio23996_PlaylistManager.class, intent);
        }
        // Cleared so that a later call does not replay intents already handled.
        started.clear();
    }

    /** Saves a playlist file of these tracks and has the screen's manager load it, as it does for the service. */
    private void managerLoads(String[] files, String[] titles, String[] types) throws Exception {
        // The titles are passed again in the slot where the Audio23997 tests pass descriptions.
        savePlaylist(23996, files, titles, titles, types);
        // Loaded straight through the manager without the screen asking, so the rows change under
        // a screen that is already open.
        ScreenTestSupport.runManager(Audio23996_PlaylistManager.class,
                Audio23996_PlaylistManager.createLoadIntent(app, "Audio23996_playlist.json"));
    }

    /**
     * Before any tap, the list holds both bundled tracks but nothing is selected, so the controls
     * read No track and 0:00 and offer Play, not Pause.
     */
    @Test
    public void opensFromTheLauncherWithItsTitleItsTracksAndNoTrack() {
        open();
        assertEquals("Playlist 2", screen.getSupportActionBar().getTitle());
        assertEquals(2, ((RecyclerView) screen.findViewById(R.id.recycler)).getChildCount());
        assertEquals("Morning tone 2", text(row(0), R.id.row_title));
        assertEquals("Evening tone 2", text(row(1), R.id.row_title));
        assertEquals("No track", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));
    }

    /**
     * Trace: the tone lasts 3000 ms, so the total reads 0:03. One second of main-looper time puts
     * the seek bar at 1000 or more and the clock at 0:01. A user seek to 2500 moves the service to
     * at least 2500, shown as 0:02. Pause and play swap the visible button, and next then prev
     * returns to the first track.
     */
    @Test
    public void aTappedTrackPlaysAndTheControlsActOnTheService() throws Exception {
        open();
        row(0).performClick();
        runService();
        assertTrue(service.isPlaying());
        assertEquals("Morning tone 2", text(R.id.track_title));
        assertEquals("0:03", text(R.id.time_total));
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        assertTrue(seekBar.getProgress() >= 1000);
        assertEquals("0:01", text(R.id.time_current));
        // Saves an image of the playing screen under target.
        StartApp.screenshot(screen.getWindow().getDecorView(), "target/Audio23996.png");

        screen.findViewById(R.id.pause).performClick();
        runService();
        assertTrue(service.isPaused());
        assertTrue(shown(R.id.play));
        screen.findViewById(R.id.play).performClick();
        runService();
        assertTrue(service.isPlaying());

        screen.findViewById(R.id.next).performClick();
        runService();
        assertEquals("Evening tone 2", text(R.id.track_title));
        screen.findViewById(R.id.prev).performClick();
        runService();
        assertEquals("Morning tone 2", service.getCurrentItem().title);

        // Reported with fromUser true, as a drag would report it.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2500, true);
        ShadowLooper.idleMainLooper();
        assertTrue(service.getPosition() >= 2500);
        assertEquals("0:02", text(R.id.time_current));
    }

    /**
     * Shuffle and repeat each change four things at once: the icon tint or drawable, a toast, the
     * service's mode and the saved preference. Repeat clicks cycle from OFF through ONE_TRACK and
     * ALL_TRACKS back to OFF. Menu picks set a mode without a new toast, and a recreated screen
     * shows the kept modes as checked menu items.
     */
    @Test
    public void shuffleAndRepeatFromTheButtonsAndTheMenuAreShownToastedAndKept() {
        open();
        ImageView shuffle = screen.findViewById(R.id.indicator_shuffle);
        ImageView repeat = screen.findViewById(R.id.indicator_repeat);
        assertEquals(tint(R.color.icon_inactive), shuffle.getColorFilter());
        shuffle.performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(tint(R.color.icon_active), shuffle.getColorFilter());
        assertEquals(Playlist.PlaylistMode.SHUFFLE, service.getPlaylistMode());
        assertEquals("SHUFFLE", modes().getString("PLAYLIST_MODE", null));

        // Parallel arrays: entry i is what the (i+1)-th repeat click from OFF must show, toast and
        // store.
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
        // After the full cycle the mode is OFF again, so the icon is back to the inactive tint.
        assertEquals(tint(R.color.icon_inactive), repeat.getColorFilter());

        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        assertEquals(tint(R.color.icon_inactive), shuffle.getColorFilter());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        // Neither menu pick raised a toast, so the latest is still the one from the last repeat
        // click.
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());

        // Recreating replaces the activity, so screen is refetched before its menu is read.
        controller.recreate();
        screen = controller.get();
        MenuItem single = shadowOf(screen).getOptionsMenu().findItem(R.id.repeat_mode_single);
        assertTrue(single.isChecked());
        assertTrue(shadowOf(screen).getOptionsMenu().findItem(R.id.shuffle_mode_off).isChecked());
    }

    /**
     * The metadata is tied to the first tone's asset, which the first row plays. The loop checks
     * the dialog, then rotates, and runs twice so a dialog already restored once survives another
     * rotation. The description comes from the track itself, not from the file's tags.
     */
    @Test
    public void trackInfoShowsAFilesTagsAndSurvivesARotation() throws Exception {
        DataSource tone = asset("Audio23996/tone1.wav");
        ShadowMediaMetadataRetriever.addMetadata(tone, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata(tone, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(tone, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        open();
        Dialog dialog = trackInfo(0);
        for (int i = 0; i < 2; i++) {
            assertTrue(dialog.isShowing());
            View info = dialog.getWindow().getDecorView();
            assertEquals("Morning tone 2", text(info, R.id.title_text));
            assertEquals("The Band", text(info, R.id.artist_text));
            assertEquals("Tones", text(info, R.id.album_text));
            assertEquals("1999", text(info, R.id.year_text));
            assertEquals("A short morning tone", text(info, R.id.description_text));
            // Activity restores the dialog on the new screen, as its own.
            assertNotSame(dialog, dialog = rotate(controller));
            screen = controller.get();
            assertTrue(screen.showingTrackInfo);
            // The restored dialog is the one the new activity keeps under id 2.
            assertSame(dialog, shadowOf(screen).getDialogById(2));
        }
    }

    /**
     * Loads a playlist whose first entry is a live stream URL on a local server and whose second
     * is an asset name with no tone behind it. The stream's info combines its title with the
     * server's status page; the unreadable entry gives a toast and no dialog.
     */
    @Test
    public void trackInfoOfALiveStreamShowsItsStatusAndAnUnreadableTrackToastsAnError() throws Exception {
        // From the assertions: the first field becomes listeners, the third peak, the fourth
        // maximum, the fifth unique listeners, the sixth the bitrate, and the last the now-playing
        // title. The second is 1 here, where the stream shows as online.
        try (LoopbackServer server = new LoopbackServer().serve("/7.html", "text/html",
                "<html><body>12,1,40,100,9,128,Now On Air</body></html>")) {
            open();
            managerLoads(new String[] {server.url("/live"), "gone.wav"}, new String[] {"Radio", "Gone"},
                    new String[] {"live", "asset"});
            assertEquals("Radio", text(row(0), R.id.row_title));

            View info = trackInfo(0).getWindow().getDecorView();
            // The now-playing title is appended after a blank line.
            assertEquals("Radio\n\nNow On Air", text(info, R.id.title_text));
            assertEquals("Stream is online\nListeners: 12 (9 unique)\nPeak listeners: 40\nMaximum listeners: 100\n"
                    + "Bitrate: 128 kbps", text(info, R.id.shoutcast_text));
            // Dismissed so that the second lookup starts with no info dialog showing.
            ShadowDialog.getLatestDialog().dismiss();

            trackInfo(1);
            // Id 3 holds no dialog; the failure is reported only by the toast.
            assertEquals(null, shadowOf(screen).getDialogById(3));
            assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        }
    }

    /**
     * Settings writes start refused, so the first pick goes through the settings step (answered
     * RESULT_OK) and then the storage grant. The next two picks need neither step. Exactly three
     * intents result, one per pick, in pick order, each for the second row's track.
     */
    @Test
    public void ringtoneNotificationAndAlarmGoToTheServiceThroughBothPermissionSteps() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        writeSettings(AppOpsManager.MODE_ERRORED);
        open();
        contextItem(1, R.string.audio_context_menu_ringtone);
        allowWriteSettings(screen, Activity.RESULT_OK);
        grantStorage(screen);
        contextItem(1, R.string.audio_context_menu_notification_sound);
        contextItem(1, R.string.audio_context_menu_alarm_sound);
        runService();
        assertEquals(3, started.size());
        // Entry i is the type expected in the i-th intent, in the order ringtone, notification,
        // alarm were picked.
        int[] types = {1, 2, 4};
        for (int i = 0; i < 3; i++) {
            assertSetsSound(started.get(i), "Evening tone 2", "Audio23996", types[i]);
        }
    }

    /**
     * A row's share text names that row's track, while the menu's share names what the service is
     * playing.
     */
    @Test
    public void sharesATrackAndWhatIsPlaying() {
        open();
        contextItem(1, R.string.audio_context_menu_share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Evening tone 2", share.getStringExtra(Intent.EXTRA_TEXT));
        row(0).performClick();
        runService();
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Morning tone 2", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * Built directly as ExpandableScreen, not through the launcher, and checked only after two
     * manager rounds. Refresh starts an EXPAND intent carrying the track files array id and
     * expands the refresh action view as a spinner until the manager runs; the status is then
     * SAVED. Stop returns the controls to No track and Play.
     */
    @Test
    public void refreshExpandsAgainThroughTheManagerWithTheSpinnerAndStopStops() {
        controller = Robolectric.buildActivity(ExpandableScreen.class).setup().visible();
        screen = controller.get();
        ShadowLooper.idleMainLooper();
        runManager();
        runManager();
        assertEquals(2, ((RecyclerView) screen.findViewById(R.id.recycler)).getChildCount());
        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        assertFalse(refresh.isActionViewExpanded());

        shadowOf(screen).clickMenuItem(R.id.refresh);
        runService();
        // The action is the X prefix followed by the screen's own manager action.
        assertEquals(X + "Audio23996.PlaylistManager.action.EXPAND", started.get(0).getAction());
        assertEquals(R.array.Audio23996_track_files, started.get(0).getIntExtra(X + "PlaylistManager.extra.FILES_RES_ID", 0));
        assertTrue(refresh.isActionViewExpanded());
        runManager();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(PlaylistStatus.SAVED, Audio23996_PlaylistManager.getStatus(screen));

        row(1).performClick();
        runService();
        assertTrue(service.isPlaying());
        shadowOf(screen).clickMenuItem(R.id.stop);
        runService();
        assertTrue(service.isStopped());
        assertEquals("No track", text(R.id.track_title));
        assertTrue(shown(R.id.play));
    }

    /**
     * The first lookup shows the offline status. A second pick starts no task: trackInfoTask stays
     * null, and the dialog shows only the title, with the status section hidden.
     */
    @Test
    public void anOfflineStreamsStatusIsShownOnceAndNotAskedForAgain() throws Exception {
        // Both of the first two fields are 0 and the last is empty, so the stream reads as offline
        // with no now-playing title.
        try (LoopbackServer server = new LoopbackServer().serve("/7.html", "text/html", "<html><body>0,0,40,100,9,128,</body></html>")) {
            open();
            managerLoads(new String[] {server.url("/live")}, new String[] {"Radio"}, new String[] {"live"});
            View info = trackInfo(0).getWindow().getDecorView();
            assertTrue(text(info, R.id.shoutcast_text).startsWith("Stream is offline\nListeners: 0 (9 unique)\nPeak listeners: 40"));
            contextItem(0, R.string.audio_context_menu_track_info);
            assertEquals(null, screen.trackInfoTask);
            // No task ran, so the dialog is taken as the latest one shown rather than through
            // afterLookup.
            info = ShadowDialog.getLatestDialog().getWindow().getDecorView();
            assertEquals("Radio", text(info, R.id.title_text));
            assertFalse(info.findViewById(R.id.shoutcast_text).isShown());
        }
    }

    /**
     * Three refusals in turn: declining the settings dialog starts nothing, removed storage gives
     * a toast, and a live stream gives another toast. Finally, none of the started intents targets
     * SetRingtoneService.
     */
    @Test
    public void noSoundIsSetWhenSettingsAreRefusedWithoutStorageOrForALiveStream() throws Exception {
        writeSettings(AppOpsManager.MODE_ERRORED);
        open();
        contextItem(0, R.string.audio_context_menu_ringtone);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_NEGATIVE).performClick();
        assertEquals(null, shadowOf(screen).getNextStartedActivity());

        writeSettings(AppOpsManager.MODE_ALLOWED);
        // From here on, settings and storage permission are both allowed, so only the storage
        // state and the track type can still refuse.
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        contextItem(0, R.string.audio_context_menu_alarm_sound);
        assertEquals("No storage to save the alarm sound", ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Only the server's URL goes into the playlist; the server is closed before the pick.
        try (LoopbackServer server = new LoopbackServer()) {
            managerLoads(new String[] {server.url("/live")}, new String[] {"Radio"}, new String[] {"live"});
        }
        contextItem(0, R.string.audio_context_menu_notification_sound);
        assertEquals("A live stream can't be set as notification sound", ShadowToast.getTextOfLatestToast());
        // Collects everything the screen started, so the loop below sees every start.
        runService();
        for (Intent intent : started) {
            assertFalse(intent.getComponent().getClassName().equals(SetRingtoneService.class.getName()));
        }
    }
}
