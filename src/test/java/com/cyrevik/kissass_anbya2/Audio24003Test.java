/*
 * Drives the Audio24003 screen end to end under Robolectric. Each test opens the screen as the
 * launcher would and taps rows, buttons and menu entries. It then runs the service intents the
 * screen started, against the bound AudioService or the playlist manager, and checks views,
 * toasts, dialogs and service state. Setup registers both tones' durations and binds the service
 * before any screen opens. Teardown clears the shared data sources and playlist URL so nothing
 * carries into the next test. Nothing reaches the service until started intents are run, so most
 * tests follow the order open, act, runServices, assert.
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
import java.util.Arrays;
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

/** Audio24003, the launcher's ninth screen, bound to the real AudioService and used as a user would. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ScreenTestSupport.ManagedDialogs.class)
public class Audio24003Test {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Handed to ScreenTestSupport.runServices. The ringtone test reads it after runServices and
     * expects exactly three intents in it.
     */
    private final List<Intent> started = new ArrayList<>();
    /**
     * Assigned in setup before any screen opens, so tests can compare the controls against the
     * service's real state.
     */
    private AudioService service;
    /**
     * Typed with a wildcard so the refresh test can also hold an M3uScreen; recreate and rotate
     * both go through it.
     */
    private ActivityController<? extends Audio24003> controller;
    /**
     * Must be read again from the controller after recreate or rotate, because both leave a new
     * activity instance behind.
     */
    private Audio24003 screen;

    /** The screen whose list holds a remote playlist, the m3u at ScreenTestSupport.playlistUrl, so it goes through its manager. */
    public static class M3uScreen extends Audio24003 {
        @Override
        public Resources getResources() {
            // M3uScreen and M3uManager wrap their resources the same way, so the screen and its
            // manager see the same list. The refresh test sets ScreenTestSupport.playlistUrl
            // before building this screen.
            return withPlaylist(super.getResources(), Audio24003.class);
        }
    }

    /** Its manager, reading the same arrays. */
    public static class M3uManager extends Audio24003_PlaylistManager {
        @Override
        public Resources getResources() {
            return withPlaylist(super.getResources(), Audio24003.class);
        }
    }

    @Before
    public void bindTheServiceAndKnowTheTones() throws Exception {
        // A duration of 3000 ms is why a playing tone shows "0:03" as its total time.
        ShadowMediaPlayer.addMediaInfo(asset("Audio24003/tone1.wav"), new ShadowMediaPlayer.MediaInfo(3000, 100));
        ShadowMediaPlayer.addMediaInfo(asset("Audio24003/tone2.wav"), new ShadowMediaPlayer.MediaInfo(3000, 100));
        // get() yields the service instance itself, which tests then query directly for playing,
        // paused, stopped, position and modes.
        service = bindAudioService().get();
    }

    @After
    public void forgetTheTones() {
        // Clears the data sources registered through asset, including any metadata a test attached
        // to them.
        DataSource.reset();
        // playlistUrl is static, so without this a later test using withPlaylist would still point
        // at a server that has since been closed.
        ScreenTestSupport.playlistUrl = null;
    }

    /** Taps the ninth row of the launcher and starts the screen it asks for. */
    private void open() {
        // Launcher positions count from zero, so 8 is the ninth row.
        controller = openScreen(Audio24003.class, fromLauncher(8, Audio24003.class));
        screen = controller.get();
    }

    /** Runs what the screen started: AudioService commands on the bound service, manager requests in M3uManager. */
    private void runServices() {
        ScreenTestSupport.runServices(service, M3uManager.class, started, 100);
    }

    private View row(int position) {
        // getChildAt indexes laid-out children, not adapter positions, so this finds a row only
        // while it is on screen. The lists here hold two or three rows, all of them laid out.
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(position);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private String text(int id) {
        // Searches from the window's decor view rather than the activity content, so any view in
        // the window can be found by id.
        return text(screen.getWindow().getDecorView(), id);
    }

    private boolean visible(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Long-presses a row and taps the context menu entry with this label. */
    private void menu(int position, int label) {
        pick(row(position), label);
        // The chosen action posts work to the main looper, so idling it lets that work finish
        // before the test checks results.
        ShadowLooper.idleMainLooper();
    }

    /** Track info of a row: waits for its lookup, then gives the dialog's view. */
    private View trackInfo(int position) throws Exception {
        menu(position, R.string.audio_context_menu_track_info);
        // trackInfoTask is read right after the tap, while the lookup it started is still held by
        // the screen. afterLookup then yields the dialog whose views carry the track's details.
        return afterLookup(screen.trackInfoTask).getWindow().getDecorView();
    }

    /** Has the screen's manager load a saved playlist of these tracks, as it does when the service asks for it. */
    private void managerLoads(String[] files, String[] titles, String[] descriptions, String type) throws Exception {
        String[] types = new String[files.length];
        // Every track in the saved playlist gets the same type, such as "live" or "asset".
        Arrays.fill(types, type);
        savePlaylist(24003, files, titles, descriptions, types);
        // Running the load intent directly stands in for the service asking the manager. The file
        // name is the playlist file for this screen's id.
        runManager(Audio24003_PlaylistManager.class,
                Audio24003_PlaylistManager.createLoadIntent(app, "Audio24003_playlist.json"));
    }

    @Test
    public void opensWithItsTitleItsTracksAndNoTrack() {
        open();
        // Before any track is chosen the seekbar stays disabled, and only the play button is
        // visible.
        assertEquals("Playlist 9", screen.getSupportActionBar().getTitle());
        assertEquals(2, ((RecyclerView) screen.findViewById(R.id.recycler)).getChildCount());
        assertEquals("Morning tone 9", text(row(0), R.id.row_title));
        assertEquals("A short evening tone", text(row(1), R.id.row_description));
        assertEquals("No track", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertFalse(screen.findViewById(R.id.seekbar).isEnabled());
        assertTrue(visible(R.id.play));
        assertFalse(visible(R.id.pause));
    }

    @Test
    public void aTappedTrackPlaysAndTheControlsActOnTheService() throws Exception {
        open();
        // The click only starts an intent; the track plays once runServices delivers it to the
        // service.
        row(1).performClick();
        runServices();
        assertTrue(service.isPlaying());
        assertEquals("Evening tone 9", text(R.id.track_title));
        // The 3000 ms registered in setup formats as "0:03".
        assertEquals("0:03", text(R.id.time_total));
        assertTrue(visible(R.id.pause));
        assertFalse(visible(R.id.play));
        // Advancing the looper by a second lets the screen's progress updates run. The seekbar
        // counts milliseconds, so progress is at least 1000 and the time reads "0:01".
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        assertTrue(seekBar.getProgress() >= 1000);
        assertEquals("0:01", text(R.id.time_current));
        StartApp.screenshot(screen.getWindow().getDecorView(), "target/Audio24003.png");

        screen.findViewById(R.id.pause).performClick();
        runServices();
        assertTrue(service.isPaused());
        assertTrue(visible(R.id.play));
        screen.findViewById(R.id.play).performClick();
        runServices();
        assertTrue(service.isPlaying());
        // From the second of two tracks, prev goes back to the first, and next then returns to the
        // second.
        screen.findViewById(R.id.prev).performClick();
        runServices();
        assertEquals("Morning tone 9", text(R.id.track_title));
        screen.findViewById(R.id.next).performClick();
        runServices();
        assertEquals("Evening tone 9", service.getCurrentItem().title);

        // Calls the listener directly with fromUser true, as a drag would. A seek to 2000 ms
        // leaves the service at 2000 and the label at "0:02".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        ShadowLooper.idleMainLooper();
        assertEquals(2000, service.getPosition());
        assertEquals("0:02", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFromTheButtonsAndTheMenuAreShownToastedAndKept() {
        open();
        ImageView shuffle = screen.findViewById(R.id.indicator_shuffle);
        ImageView repeat = screen.findViewById(R.id.indicator_repeat);
        // One tap turns shuffle on, shows the toast, tints the icon active, sets the service mode
        // and stores "SHUFFLE" under PLAYLIST_MODE. A second tap reverses it.
        shuffle.performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(tint(R.color.icon_active), shuffle.getColorFilter());
        assertEquals(Playlist.PlaylistMode.SHUFFLE, service.getPlaylistMode());
        assertEquals("SHUFFLE", modes().getString("PLAYLIST_MODE", null));
        shuffle.performClick();
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals(tint(R.color.icon_inactive), shuffle.getColorFilter());

        // Repeat starts at off and each tap moves one step: ONE_TRACK, then ALL_TRACKS, then OFF
        // again. The last two share an icon drawable.
        String[] toasts = {"Repeating the current song", "Repeating all songs", "Repeat is off"};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        int[] icons = {R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp, R.drawable.ic_repeat_black_24dp};
        for (int i = 0; i < 3; i++) {
            repeat.performClick();
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(icons[i], shadowOf(repeat.getDrawable()).getCreatedFromResId());
            assertEquals(modes[i], service.getRepeatMode());
            assertEquals(modes[i].name(), modes().getString("REPEAT_MODE", null));
        }

        // Choosing modes from the options menu shows no toast, so the latest toast is still
        // "Repeat is off" from the loop above.
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(tint(R.color.icon_active), shuffle.getColorFilter());
        assertEquals(tint(R.color.icon_active), repeat.getColorFilter());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        // Recreation makes a new activity, and its options menu must still check the shuffle-on
        // and repeat-all entries.
        controller.recreate();
        screen = controller.get();
        assertTrue(shadowOf(screen).getOptionsMenu().findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(shadowOf(screen).getOptionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
    }

    @Test
    public void trackInfoShowsAFilesTagsAndSurvivesARotation() throws Exception {
        DataSource source = asset("Audio24003/tone2.wav");
        // Metadata is attached to tone2 before the screen opens, because row 1 plays that file.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2003");
        open();
        View info = trackInfo(1);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Two rounds: the first checks the dialog as opened, the second checks it after one
        // rotation.
        for (int turn = 0; turn < 2; turn++) {
            assertTrue(dialog.isShowing());
            assertEquals("Evening tone 9", text(info, R.id.title_text));
            assertEquals("The Band", text(info, R.id.artist_text));
            assertEquals("Tones", text(info, R.id.album_text));
            assertEquals("2003", text(info, R.id.year_text));
            assertEquals("A short evening tone", text(info, R.id.description_text));
            assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
            // Java evaluates arguments left to right, so the first argument is the old dialog and
            // the second is the one rotate returns. A rotation must build a new dialog that shows
            // the same details.
            assertNotSame(dialog, dialog = rotate(controller));
            screen = controller.get();
            info = dialog.getWindow().getDecorView();
        }
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsStatusAndABadStatusPageIsNotAskedAgain() throws Exception {
        // Both servers answer the same status path. radio returns a comma list whose last field is
        // a title, and web returns an ordinary page.
        try (LoopbackServer radio = new LoopbackServer().serve("/7.html", "text/html",
                "<html><body>12,1,40,100,9,128,Now On Air</body></html>");
                LoopbackServer web = new LoopbackServer().serve("/7.html", "text/html", "<html><body>Welcome</body></html>")) {
            open();
            managerLoads(new String[] {radio.url("/live"), web.url("/live")}, new String[] {"Radio", "Web"},
                    new String[] {"On air", "A web page"}, "live");
            assertEquals("Radio", text(row(0), R.id.row_title));

            View info = trackInfo(0);
            // The status line's last field is appended to the title after a blank line. Its
            // numbers reappear in the formatted stream status below.
            assertEquals("Radio\n\nNow On Air", text(info, R.id.title_text));
            assertEquals("Stream is online\nListeners: 12 (9 unique)\nPeak listeners: 40\nMaximum listeners: 100\n"
                    + "Bitrate: 128 kbps", text(info, R.id.shoutcast_text));
            assertEquals("On air", text(info, R.id.description_text));
            ShadowDialog.getLatestDialog().dismiss();

            info = trackInfo(1);
            assertEquals("Web", text(info, R.id.title_text));
            assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
            // A page not in the expected form hides the status, and its stream URL is kept as
            // lastBadHtml.
            assertEquals(web.url("/live"), screen.lastBadHtml);
            ShadowDialog.getLatestDialog().dismiss();
            // Asking again for the same bad stream starts no lookup, yet the dialog still opens.
            menu(1, R.string.audio_context_menu_track_info);
            assertNull(screen.trackInfoTask);
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
        }
    }

    @Test
    public void theProgressDialogBackWithoutItsTrackClosesWithTheErrorToast() {
        open();
        // Starts the lookup without idling, so the progress dialog is still up when the state is
        // saved.
        pick(row(0), R.string.audio_context_menu_track_info);
        Bundle state = new Bundle();
        controller.saveInstanceState(state);
        // With this key gone, the restored activity's progress dialog has no track to look up. It
        // closes and shows the error toast.
        state.remove("GettingTrackInfo");
        controller.pause().stop().destroy();
        screen = Robolectric.buildActivity(Audio24003.class).setup(state).get();
        ShadowLooper.idleMainLooper();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFileThatCannotBeOpenedShowsItsTitleAndDescriptionOnly() throws Exception {
        open();
        // An asset entry whose file is not packaged, so no tags can be read from it.
        managerLoads(new String[] {"lost.wav"}, new String[] {"Lost tone"}, new String[] {"Not in the package"}, "asset");
        View info = trackInfo(0);
        assertEquals("Lost tone", text(info, R.id.title_text));
        assertEquals("Not in the package", text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        // The item kept for the pending lookup is cleared once the lookup ends, even without tags.
        assertNull(screen.pendingTrackInfoItem);
    }

    @Test
    public void ringtoneNotificationAndAlarmGoToTheServiceThroughBothPermissionSteps() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A denied write-settings op forces the first ringtone request through the settings screen
        // and then the storage grant. Later requests go straight through.
        writeSettings(AppOpsManager.MODE_ERRORED);
        open();
        menu(0, R.string.audio_context_menu_ringtone);
        allowWriteSettings(screen, Activity.RESULT_OK);
        grantStorage(screen);
        menu(0, R.string.audio_context_menu_notification_sound);
        menu(0, R.string.audio_context_menu_alarm_sound);
        runServices();
        assertEquals(3, started.size());
        for (int i = 0; i < 3; i++) {
            // 1, 2 and 4 follow the order ringtone, notification, alarm, matching Android's
            // RingtoneManager type values.
            assertSetsSound(started.get(i), "Morning tone 9", "Audio24003", new int[] {1, 2, 4}[i]);
        }
    }

    @Test
    public void sharesATrackAndWhatIsPlaying() {
        open();
        menu(0, R.string.audio_context_menu_share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The row menu shares that row's title even though nothing is playing yet.
        assertEquals("Listening to Morning tone 9", share.getStringExtra(Intent.EXTRA_TEXT));
        row(1).performClick();
        runServices();
        // The options-menu share uses whatever the service is currently playing.
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Evening tone 9", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshExpandsTheListAgainThroughItsManagerWithTheSpinnerAndStopStopsPlayback() throws Exception {
        try (LoopbackServer server = new LoopbackServer()) {
            server.serve("/radio.m3u", "audio/x-mpegurl", "#EXTM3U\n#EXTINF:-1,Live\n" + server.url("/live") + "\n");
            ScreenTestSupport.playlistUrl = server.url("/radio.m3u");
            // playlistUrl must be set before setup, because the screen starts its expand request
            // while it is being created.
            controller = Robolectric.buildActivity(M3uScreen.class).setup().visible();
            screen = controller.get();
            runServices();
            MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
            assertFalse(refresh.isActionViewExpanded());
            // The remote entry appears as the third row, after the two built-in tones.
            assertEquals("Live", text(row(2), R.id.row_title));

            server.serve("/radio2.m3u", "audio/x-mpegurl", "#EXTM3U\n#EXTINF:-1,Live again\n" + server.url("/live") + "\n");
            ScreenTestSupport.playlistUrl = server.url("/radio2.m3u");
            // The refresh tap starts an EXPAND intent for the manager and shows the spinner as an
            // expanded action view until the services have run.
            shadowOf(screen).clickMenuItem(R.id.refresh);
            assertEquals(X + "Audio24003.PlaylistManager.action.EXPAND", shadowOf(app).peekNextStartedService().getAction());
            assertTrue(refresh.isActionViewExpanded());
            runServices();
            assertFalse(refresh.isActionViewExpanded());
            assertEquals("Live again", text(row(2), R.id.row_title));

            row(0).performClick();
            runServices();
            assertTrue(service.isPlaying());
            // Stopping resets the controls: play is shown again and the current time returns to
            // "0:00".
            shadowOf(screen).clickMenuItem(R.id.stop);
            runServices();
            assertTrue(service.isStopped());
            assertTrue(visible(R.id.play));
            assertEquals("0:00", text(R.id.time_current));
        }
    }
}
