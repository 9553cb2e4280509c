/*
 * Drives the first playlist screen end to end under Robolectric. A real AudioService is bound, and
 * the screen is opened with the intent its launcher row sends. Helpers hand the started service
 * commands and manager intents over by hand, so each test controls when the background work runs.
 * The tests cover playback controls, shuffle and repeat and their saved mode, track-info dialogs
 * for files and for live streams across rotation, refreshing an expanded list, setting a sound
 * through the permission steps, sharing, and a screenshot. The fields screen and controller change
 * on every open and rotate, so views must be looked up again afterwards.
 */
package com.cyrevik.kissass_anbya2;

import static com.cyrevik.kissass_anbya2.ScreenTestSupport.X;
import static com.cyrevik.kissass_anbya2.ScreenTestSupport.allowWriteSettings;
import static com.cyrevik.kissass_anbya2.ScreenTestSupport.assertSetsSound;
import static com.cyrevik.kissass_anbya2.ScreenTestSupport.asset;
import static com.cyrevik.kissass_anbya2.ScreenTestSupport.bindAudioService;
import static com.cyrevik.kissass_anbya2.ScreenTestSupport.fromLauncher;
import static com.cyrevik.kissass_anbya2.ScreenTestSupport.grantStorage;
import static com.cyrevik.kissass_anbya2.ScreenTestSupport.modes;
import static com.cyrevik.kissass_anbya2.ScreenTestSupport.nextStarted;
import static com.cyrevik.kissass_anbya2.ScreenTestSupport.pick;
import static com.cyrevik.kissass_anbya2.ScreenTestSupport.runServices;
import static com.cyrevik.kissass_anbya2.ScreenTestSupport.withPlaylist;
import static com.cyrevik.kissass_anbya2.ScreenTestSupport.writeSettings;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.ColorFilter;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The jobs of the first playlist screen, each started from the launcher as a user would. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScreenTestSupport.ManagedDialogs.class)
public class Audio23994Test {

    /**
     * Audio23994 whose resources give its track arrays one more track, a playlist at
     * {@link ScreenTestSupport#playlistUrl}, so its list is expanded by its manager.
     */
    public static class ExpandableScreen extends Audio23994 {
        @Override
        public Resources getResources() {
            // Every resource lookup the screen makes goes through withPlaylist, with the screen
            // class as its second argument.
            return withPlaylist(super.getResources(), Audio23994.class);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The bound AudioService, kept so tests can run its commands and read its playback state.
     */
    private ServiceController<AudioService> service;
    /**
     * Replaced by open(), and its screen by rotate(), so tests always read the current screen
     * through the screen field.
     */
    private ActivityController<? extends Audio23994> controller;
    private Audio23994 screen;

    @Before
    public void startServiceAndOpenScreen() {
        // Every media source reports 3000 ms with no preparation delay, which is why a started
        // track shows "0:03" as its total.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        service = bindAudioService();
        open(Audio23994.class);
    }

    /** Closes the screen, so its receivers leave the process-wide LocalBroadcastManager. */
    @After
    public void closeScreenAndService() {
        controller.pause().stop().destroy();
        service.destroy();
        // The URL is static, so clearing it keeps one test's playlist from leaking into the next
        // test's ExpandableScreen.
        ScreenTestSupport.playlistUrl = null;
    }

    /** Leaves the screen open, if any, taps its row in the launcher and starts the screen class given. */
    private void open(Class<? extends Audio23994> screenClass) {
        if (controller != null) {
            // The previous screen is destroyed before the next one is built, as the After method
            // does at the end of a test.
            controller.pause().stop().destroy();
        }
        controller = Robolectric.buildActivity(screenClass,
                fromLauncher(0, Audio23994.class).setClass(app, screenClass)).setup();
        screen = controller.get();
    }

    private String text(int id) {
        return text(screen.findViewById(id));
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private View row(int position) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // The list has no children until it has been measured and laid out; without the layout
        // call findViewByPosition returns null.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return list.getLayoutManager().findViewByPosition(position);
    }

    /** Hands the commands the screen started to the service, as the system would, and lets them run. */
    private void runCommands() {
        runServices(service.get(), null, null, 0);
    }

    /** Has the manager handle the next intent the screen started to it, with its arrays' extra playlist track. */
    private void runManager(String action) {
        // The action is checked first, so a test fails right away if the screen started a
        // different manager step than expected.
        Intent intent = nextStarted(Audio23994_PlaylistManager.class);
        assertEquals(X + "Audio23994.PlaylistManager.action." + action, intent.getAction());
        ScreenTestSupport.runManager(PlaylistManagerTest.Manager.class, intent);
    }

    private void tap(int id) {
        screen.findViewById(id).performClick();
        // Tapping only starts a command; runCommands lets the service carry it out before the test
        // asserts.
        runCommands();
    }

    private void finishTrackInfoTask() throws Exception {
        // Waits on the background read for up to 20 seconds, then runs the main looper so the
        // result is delivered on the main thread and the dialog is shown.
        screen.trackInfoTask.get(20, TimeUnit.SECONDS);
        ShadowLooper.idleMainLooper();
    }

    /** Recreates the screen as a rotation does; Activity restores the dialogs that were showing. */
    private Dialog rotate() {
        Dialog restored = ScreenTestSupport.rotate(controller);
        screen = controller.get();
        return restored;
    }

    /** Closes the dialog with its button; the next showDialog prepares it again, as Activity's does. */
    private void closeTrackInfo() {
        ((AlertDialog) trackInfoDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // After the button the screen must no longer count the dialog as showing, so the next
        // request shows it again.
        assertFalse(screen.showingTrackInfo);
    }

    /** The screen's own track-info dialog, showing. */
    private Dialog trackInfoDialog() {
        // Id 2 is the dialog the screen shows for track info.
        Dialog dialog = shadowOf(screen).getDialogById(2);
        assertTrue(dialog.isShowing());
        return dialog;
    }

    @Test
    public void opensWithItsTitleItsTracksAndNoTrackInTheControls() {
        assertEquals("Playlist 1", screen.getSupportActionBar().getTitle());
        // The two bundled tones fill rows 0 and 1.
        assertEquals("Morning tone 1", text(row(0).findViewById(R.id.row_title)));
        assertEquals("Evening tone 1", text(row(1).findViewById(R.id.row_title)));
        assertEquals(screen.getString(R.string.no_track), text(R.id.track_title));
        // With no track loaded the seek bar is disabled and the play button is shown.
        assertEquals("0:00", text(R.id.time_current));
        assertFalse(((SeekBar) screen.findViewById(R.id.seekbar)).isEnabled());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void aTappedTrackPlaysAndTheControlsActOnTheService() {
        row(0).performClick();
        runCommands();
        AudioService audio = service.get();
        assertTrue(audio.isPlaying());
        assertEquals("Morning tone 1", text(R.id.track_title));
        assertEquals("0:03", text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // A second of fake time moves the seek bar's progress to at least 1000 ms and the time to
        // "0:01".
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertTrue(seekBar.getProgress() >= 1000);
        assertEquals("0:01", text(R.id.time_current));

        tap(R.id.pause);
        assertTrue(audio.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // The drag is sent while paused, with fromUser true, so playback later resumes at about
        // 2000 ms instead of where it stopped.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        ShadowLooper.idleMainLooper();
        tap(R.id.play);
        assertTrue(audio.isPlaying());
        assertTrue("resumed where the bar was dragged", audio.getPosition() >= 2000 && audio.getPosition() < 2500);

        tap(R.id.next);
        assertEquals("Evening tone 1", text(R.id.track_title));
        tap(R.id.prev);
        // prev from row 1 returns to row 0, and the service and the screen agree on the title.
        assertEquals("Morning tone 1", audio.getNowPlayingText());
        assertEquals("Morning tone 1", text(R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatFromTheButtonsAndTheMenuAreShownToldAndKept() {
        ImageView shuffle = (ImageView) screen.findViewById(R.id.indicator_shuffle);
        ImageView repeat = (ImageView) screen.findViewById(R.id.indicator_repeat);
        // The shuffle icon's filter while off, the base that shows whether an icon reads as on or
        // off.
        ColorFilter off = shuffle.getColorFilter();
        // The first repeat tap goes to "repeat current song", shown by a toast and the repeat-one
        // icon.
        tap(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertNotEquals(off, shuffle.getColorFilter());
        tap(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());

        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(off, shuffle.getColorFilter());
        // The menu sets the modes directly, skipping the button's cycle.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertNotEquals(off, repeat.getColorFilter());

        open(Audio23994.class);
        // Turning shuffle off from the menu was saved as SEQUENTIAL and is still there when a new
        // screen opens.
        assertEquals("SEQUENTIAL", modes().getString("PLAYLIST_MODE", null));
        repeat = (ImageView) screen.findViewById(R.id.indicator_repeat);
        assertNotEquals("the kept mode is shown again", off, repeat.getColorFilter());
        // Playing a track on the new screen passes the kept ALL_TRACKS repeat mode to the service.
        row(1).performClick();
        runCommands();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.get().getRepeatMode());
        // From ALL_TRACKS the button moves to OFF, and the service follows.
        tap(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.OFF, service.get().getRepeatMode());
    }

    @Test
    public void trackInfoOfAFileShowsItsTagsAndSurvivesARotation() throws Exception {
        DataSource tone1 = asset("Audio23994/tone1.wav");
        // The tags are attached to the asset's data source, which the screen's tag read then
        // returns.
        ShadowMediaMetadataRetriever.addMetadata(tone1, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Artist");
        ShadowMediaMetadataRetriever.addMetadata(tone1, MediaMetadataRetriever.METADATA_KEY_ALBUM, "The Album");
        ShadowMediaMetadataRetriever.addMetadata(tone1, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        pick(row(0), R.string.audio_context_menu_track_info);
        finishTrackInfoTask();
        Dialog dialog = trackInfoDialog();
        assertEquals("Morning tone 1", text(dialog.findViewById(R.id.title_text)));
        assertEquals("The Artist", text(dialog.findViewById(R.id.artist_text)));
        assertEquals("The Album", text(dialog.findViewById(R.id.album_text)));
        assertEquals("1999", text(dialog.findViewById(R.id.year_text)));
        assertEquals("A short morning tone", text(dialog.findViewById(R.id.description_text)));
        // A file has no server status, so that view stays hidden.
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());

        // Activity restores the dialog on the new screen, as its own.
        Dialog restored = rotate();
        assertNotSame(dialog, restored);
        // The restored dialog is found under the same id on the new screen.
        assertSame(restored, trackInfoDialog());
        assertEquals("The Album", text(trackInfoDialog().findViewById(R.id.album_text)));
    }

    /** Opens the expandable screen; its manager finds no saved file, so it expands the list. */
    private void openExpanded(String playlistUrl) {
        // Must be set before open, since ExpandableScreen reads its resources while it is being
        // created.
        ScreenTestSupport.playlistUrl = playlistUrl;
        open(ExpandableScreen.class);
        // LOAD must be handled before EXPAND: the screen starts the expand only after the load
        // finds no saved file.
        runManager("LOAD");
        runManager("EXPAND");
    }

    /**
     * Serves a live stream "Radio" whose server reports the status line, opens the list with it as
     * its third track and asks for its track info.
     */
    private Dialog liveTrackInfo(LoopbackServer server, String status) throws Exception {
        // The m3u holds one live entry titled Radio, which the expand adds as row 2 after the two
        // tones.
        server.serve("/radio.m3u", "audio/x-mpegurl", "#EXTM3U\n#EXTINF:-1,Radio\n" + server.url("/live") + "\n")
                .serve("/7.html", "text/html", "<html><body>" + status + "</body></html>");
        openExpanded(server.url("/radio.m3u"));
        pick(row(2), R.string.audio_context_menu_track_info);
        finishTrackInfoTask();
        return trackInfoDialog();
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsServersStatusOrTellsNoneCameBack() throws Exception {
        try (LoopbackServer server = new LoopbackServer()) {
            // From the dialog text the fields read as listeners 5, online flag 1, peak 20, maximum
            // 20 → 100, unique 9, bitrate 128 and the current song, shown under the station title.
            Dialog dialog = liveTrackInfo(server, "5,1,20,100,9,128,Band - Song");
            assertEquals("Radio\n\nBand - Song", text(dialog.findViewById(R.id.title_text)));
            assertEquals("Stream is online\nListeners: 5 (9 unique)\nPeak listeners: 20\nMaximum listeners: 100\n"
                    + "Bitrate: 128 kbps", text(dialog.findViewById(R.id.shoutcast_text)));
            closeTrackInfo();

            // The answer comes back just as the screen rotates: the new screen has none to show.
            pick(row(2), R.string.audio_context_menu_track_info);
            screen.trackInfoTask.get(20, TimeUnit.SECONDS);
            // Runs main-thread tasks one at a time and stops as soon as the screen has taken the
            // answer, so the rotation happens before any task queued after it.
            while (screen.pendingTrackInfoItem != null) {
                shadowOf(screen.getMainLooper()).runOneTask();
            }
            rotate();
            assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
            // No dialog was made under id 3 on the new screen.
            assertNull(shadowOf(screen).getDialogById(3));
        }
    }

    @Test
    public void anOfflineStreamIsNotAskedAgainAndShowsItsTitleOnly() throws Exception {
        try (LoopbackServer server = new LoopbackServer()) {
            // The second field 0 makes the dialog's status begin "Stream is offline".
            Dialog dialog = liveTrackInfo(server, "0,0,20,100,9,128,");
            assertTrue(text(dialog.findViewById(R.id.shoutcast_text)).startsWith("Stream is offline\n"));
            closeTrackInfo();

            pick(row(2), R.string.audio_context_menu_track_info);
            // For a stream already known to be offline no new read is started.
            assertNull("the offline stream is not asked again", screen.trackInfoTask);
            ShadowLooper.idleMainLooper();
            assertEquals("Radio", text(trackInfoDialog().findViewById(R.id.title_text)));
            assertEquals(View.GONE, trackInfoDialog().findViewById(R.id.shoutcast_text).getVisibility());
        }
    }

    @Test
    public void refreshExpandsTheListAgainWithTheSpinnerAndStopEndsPlayback() throws Exception {
        try (LoopbackServer server = new LoopbackServer()) {
            server.serve("/one.m3u", "audio/x-mpegurl", "#EXTM3U\n#EXTINF:-1,Radio\n" + server.url("/live") + "\n")
                    .serve("/two.m3u", "audio/x-mpegurl", "#EXTM3U\n#EXTINF:-1,Radio\n" + server.url("/live")
                            + "\n#EXTINF:-1,Radio 2\n" + server.url("/live2") + "\n");
            openExpanded(server.url("/one.m3u"));
            MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
            // The spinner is off before the refresh and stays on only until the next EXPAND is
            // handled.
            assertFalse(refresh.isActionViewExpanded());
            // Changing the URL before the refresh makes the manager fetch the two-entry playlist.
            ScreenTestSupport.playlistUrl = server.url("/two.m3u");
            shadowOf(screen).clickMenuItem(R.id.refresh);
            assertTrue("the spinner runs", refresh.isActionViewExpanded());
            runManager("EXPAND");
            assertFalse(refresh.isActionViewExpanded());
            // Row 3 is the second live entry, after the two tones and Radio.
            assertEquals("Radio 2", text(row(3).findViewById(R.id.row_title)));
        }
        // The server is closed by now, so playback uses bundled row 0.
        row(0).performClick();
        runCommands();
        assertTrue(service.get().isPlaying());
        shadowOf(screen).clickMenuItem(R.id.stop);
        runCommands();
        assertTrue(service.get().isStopped());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // Stopping puts the controls back in their no-playback state.
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void ringtoneNotificationAndAlarmGoThroughThePermissionStepsToTheService() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // MODE_ERRORED denies the write-settings permission, so the first pick has to go through
        // the settings step.
        writeSettings(AppOpsManager.MODE_ERRORED);
        pick(row(0), R.string.audio_context_menu_ringtone);
        // The app reads the permission itself, whatever the settings page answers.
        allowWriteSettings(screen, Activity.RESULT_CANCELED);
        grantStorage(screen);
        assertSetRingtone("Morning tone 1", RingtoneManager.TYPE_RINGTONE);

        // Permission is already held, so the later picks start the service straight away.
        pick(row(1), R.string.audio_context_menu_notification_sound);
        assertSetRingtone("Evening tone 1", RingtoneManager.TYPE_NOTIFICATION);
        pick(row(0), R.string.audio_context_menu_alarm_sound);
        assertSetRingtone("Morning tone 1", RingtoneManager.TYPE_ALARM);
    }

    private void assertSetRingtone(String title, int type) {
        // Checks the started intent's track title, asset folder "Audio23994" and sound type.
        assertSetsSound(nextStarted(SetRingtoneService.class), title, "Audio23994", type);
    }

    @Test
    public void sharesATrackAndWhatIsPlaying() {
        // A track can be shared from its context menu without playing it.
        pick(row(1), R.string.audio_context_menu_share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Evening tone 1", share.getStringExtra(Intent.EXTRA_TEXT));

        row(0).performClick();
        runCommands();
        // The menu share uses the track the service is playing.
        shadowOf(screen).clickMenuItem(R.id.share);
        share = shadowOf(screen).getNextStartedActivity();
        assertEquals("text/plain", share.getType());
        assertEquals("Listening to Morning tone 1", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void screenshotWithATrackPlaying() throws Exception {
        // Making the activity visible attaches its window, so the decor view has a size when it is
        // drawn.
        controller.visible();
        row(1).performClick();
        runCommands();
        // 1.5 seconds of fake play moves the seek bar before the picture is taken.
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        StartApp.screenshot(screen.getWindow().getDecorView(), "target/Audio23994.png");
    }
}
