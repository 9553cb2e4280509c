/*
 * Drives the Audio23998 screen under Robolectric through its launcher intent, list rows, context
 * menu, options menu, buttons and dialogs, with a real AudioService bound before each test. The
 * screen's started commands are handed to that service by deliver. Every screen is opened through
 * start, which records its controller so closeScreens can destroy those still alive and clear the
 * shared playlist URL. For a remote playlist, radio serves a status page and an m3u file from a
 * LoopbackServer, and the Screen and Manager subclasses read it so openExpanded yields a third
 * row. Durations and tags are registered with the player and metadata shadows before a screen asks
 * for them.
 */
package com.cyrevik.kissass_anbya2;

import static com.cyrevik.kissass_anbya2.ScreenTestSupport.allowWriteSettings;
import static com.cyrevik.kissass_anbya2.ScreenTestSupport.assertSetsSound;
import static com.cyrevik.kissass_anbya2.ScreenTestSupport.asset;
import static com.cyrevik.kissass_anbya2.ScreenTestSupport.bindAudioService;
import static com.cyrevik.kissass_anbya2.ScreenTestSupport.fromLauncher;
import static com.cyrevik.kissass_anbya2.ScreenTestSupport.grantStorage;
import static com.cyrevik.kissass_anbya2.ScreenTestSupport.keyAssetsByOffset;
import static com.cyrevik.kissass_anbya2.ScreenTestSupport.nextStarted;
import static com.cyrevik.kissass_anbya2.ScreenTestSupport.pick;
import static com.cyrevik.kissass_anbya2.ScreenTestSupport.rotate;
import static com.cyrevik.kissass_anbya2.ScreenTestSupport.runManager;
import static com.cyrevik.kissass_anbya2.ScreenTestSupport.withPlaylist;
import static com.cyrevik.kissass_anbya2.ScreenTestSupport.writeSettings;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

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

/** Audio23998's jobs, run from the screen's own views, menus and dialogs against the real services. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScreenTestSupport.ManagedDialogs.class)
public class Audio23998Test {

    /**
     * Prefix of the manager's action strings; the refresh test appends "action.EXPAND" to match
     * the intent the screen started.
     */
    private static final String PM = "com.cyrevik.kissass_anbya2.Audio23998.PlaylistManager.";
    /**
     * Prefix of the manager's extra keys; the refresh test reads EXTRA + "FILES_RES_ID" from the
     * expand intent.
     */
    private static final String EXTRA = "com.cyrevik.kissass_anbya2.PlaylistManager.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set in bindTheRealService; deliver feeds this same instance, so its state reflects what the
     * screen asked for.
     */
    private AudioService service;
    /**
     * Every controller start built, in order, so closeScreens can tear down whatever a test left
     * running.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    /** The screen built with a remote playlist among its tracks, so its manager expands the list. */
    public static class Screen extends Audio23998 {
        @Override
        public Resources getResources() {
            // Passes the screen's own resources through withPlaylist keyed by Audio23998.class, so
            // this subclass differs from a plain Audio23998 only by what that wrapper adds.
            return withPlaylist(super.getResources(), Audio23998.class);
        }
    }

    /** The screen's manager, reading the same arrays. */
    public static class Manager extends Audio23998_PlaylistManager {
        @Override
        public Resources getResources() {
            // Same wrapper and key as Screen, so the manager and the screen it serves read the
            // same arrays and the expanded list matches the rows the tests expect.
            return withPlaylist(super.getResources(), Audio23998.class);
        }
    }

    /** Stops the screens a test opened, so their receivers hear no later test. */
    @After
    public void closeScreens() {
        for (ActivityController<?> controller : opened) {
            // Screens a test already destroyed itself, such as the busy screen or one saved before
            // a rotation, are skipped.
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        // radio sets this static URL; clearing it keeps a later test from reading the address of a
        // server that is already closed.
        ScreenTestSupport.playlistUrl = null;
    }

    @Before
    public void bindTheRealService() {
        // get() gives the running service instance that every deliver call and assertion uses.
        service = bindAudioService().get();
        keyAssetsByOffset();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls at most 2000 times, idling the main looper so posted results run, then sleeping 5
        // ms; that allows roughly ten seconds of wall time before the assertion below fails.
        for (int i = 0; i < 2000 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(5);
        }
        assertTrue(condition.getAsBoolean());
    }

    private <T extends Activity> ActivityController<T> start(Class<T> screen, Intent intent, Bundle state) {
        // A null state builds a fresh screen; a saved Bundle makes setup restore it, as after a
        // rotation.
        ActivityController<T> controller = state == null
                ? Robolectric.buildActivity(screen, intent).setup() : Robolectric.buildActivity(screen, intent).setup(state);
        opened.add(controller);
        // Runs what the screen posted while starting, so the rows and controls the tests read are
        // already in place.
        ShadowLooper.idleMainLooper();
        return controller;
    }

    private Audio23998 open() {
        return start(Audio23998.class, null, null).get();
    }

    private static View row(Activity screen, int index) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // The layout manager returns null for a position that is not laid out, so callers only ask
        // for rows the screen shows.
        return list.getLayoutManager().findViewByPosition(index);
    }

    /** Long-presses the row and picks the context menu entry with that title. */
    private static void contextMenu(Audio23998 screen, int index, int title) {
        pick(row(screen, index), title);
    }

    private static String text(View root, int id) {
        TextView view = (TextView) root.findViewById(id);
        // A field that is not VISIBLE reads as null, so a test can assertNull a hidden field, as
        // with the status text of a local file.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private static void media(String asset, int duration) throws Exception {
        // The second MediaInfo argument is the preparation delay, here zero; a duration of 5000 ms
        // later shows as "0:05".
        ShadowMediaPlayer.addMediaInfo(asset(asset), new ShadowMediaPlayer.MediaInfo(duration, 0));
    }

    /** Hands the screen's next command to the bound AudioService, as the system would. */
    private void deliver() {
        // Passes the next started AudioService intent to onStartCommand with start id 1; the idle
        // lets the updates the service and screen post reach the views.
        service.onStartCommand(nextStarted(AudioService.class), 0, 1);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void opensFromTheLauncherWithItsTitleTracksAndNoTrackInTheControls() {
        Audio23998 screen = start(Audio23998.class, fromLauncher(3, Audio23998.class), null).get();
        assertEquals("Playlist 4", screen.getSupportActionBar().getTitle().toString());
        assertEquals("Morning tone 4", text(row(screen, 0), R.id.row_title));
        assertEquals("Evening tone 4", text(row(screen, 1), R.id.row_title));
        // With nothing played yet the controls show "No track", a "0:00" total and the play
        // button.
        assertEquals("No track", text(screen.getWindow().getDecorView(), R.id.track_title));
        assertEquals("0:00", text(screen.getWindow().getDecorView(), R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void trackInfoShowsAFilesTagsAndSurvivesARotation() throws Exception {
        // Tags are keyed by the DataSource of the first row's file, so the lookup on row 0 finds
        // them.
        DataSource source = asset("Audio23998/tone1.wav");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        ActivityController<Audio23998> controller = start(Audio23998.class, null, null);
        contextMenu(controller.get(), 0, R.string.audio_context_menu_track_info);
        // The lookup runs off the main thread; await idles until the screen flags the dialog as
        // shown.
        await(() -> controller.get().showingTrackInfo);
        Dialog shown = ShadowDialog.getLatestDialog();

        // Activity restores the dialog on the new screen, as its own.
        Dialog dialog = rotate(controller);
        assertNotSame(shown, dialog);
        // The rotated screen holds the new dialog as its managed dialog with id 2.
        assertSame(dialog, shadowOf(controller.get()).getDialogById(2));
        assertEquals(controller.get(), dialog.getOwnerActivity());
        assertTrue(dialog.isShowing());
        View info = dialog.findViewById(R.id.scrollview);
        assertEquals("Morning tone 4", text(info, R.id.title_text));
        assertEquals("The Band", text(info, R.id.artist_text));
        assertEquals("Tones", text(info, R.id.album_text));
        assertEquals("1999", text(info, R.id.year_text));
        // The description is not among the tags registered above; the hidden status field reads as
        // null through text.
        assertEquals("A short morning tone", text(info, R.id.description_text));
        assertNull(text(info, R.id.shoutcast_text));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aTappedTrackPlaysAndTheControlsDriveTheService() throws Exception {
        // The 5000 and 3000 ms durations become the totals "0:05" and "0:03" checked after play
        // and after next.
        media("Audio23998/tone1.wav", 5000);
        media("Audio23998/tone2.wav", 3000);
        Audio23998 screen = open();
        View controls = screen.findViewById(R.id.music_controls);
        row(screen, 0).performClick();
        // The click only starts a service intent; nothing plays until it is delivered.
        deliver();
        assertTrue(service.isPlaying());
        assertEquals("Morning tone 4", text(controls, R.id.track_title));
        assertEquals("0:05", text(controls, R.id.time_total));
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        // Advancing the looper clock by two seconds moves the player to 2000 ms, which the seek
        // bar and the "0:02" label then show.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertEquals(2000, seekBar.getProgress());
        assertEquals("0:02", text(controls, R.id.time_current));
        StartApp.screenshot(screen.getWindow().getDecorView(), "target/Audio23998.png");

        // Each control only starts a command, so every click is followed by deliver before the
        // service state is checked.
        screen.findViewById(R.id.pause).performClick();
        deliver();
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        screen.findViewById(R.id.play).performClick();
        deliver();
        assertTrue(service.isPlaying());

        // Next moves to the second row, whose 3000 ms total reads "0:03"; prev returns to the
        // first.
        screen.findViewById(R.id.next).performClick();
        deliver();
        assertEquals("Evening tone 4", text(controls, R.id.track_title));
        assertEquals("0:03", text(controls, R.id.time_total));
        screen.findViewById(R.id.prev).performClick();
        deliver();
        assertEquals("Morning tone 4", text(controls, R.id.track_title));

        // Calling the listener with fromUser true acts as a drag to 4000 ms; the service seeks
        // there and the label reads "0:04".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 4000, true);
        ShadowLooper.idleMainLooper();
        assertEquals(4000, service.getPosition());
        assertEquals("0:04", text(controls, R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFromTheButtonsAndTheMenuAreShownToldAndKept() {
        Audio23998 screen = open();
        ImageButton shuffle = (ImageButton) screen.findViewById(R.id.indicator_shuffle);
        ImageButton repeat = (ImageButton) screen.findViewById(R.id.indicator_repeat);
        // Built the way the screen tints its icons, so assertEquals can compare them;
        // PorterDuffColorFilter equality compares color and mode.
        PorterDuffColorFilter on = new PorterDuffColorFilter(screen.getColor(R.color.icon_active), PorterDuff.Mode.SRC_IN);
        PorterDuffColorFilter off = new PorterDuffColorFilter(screen.getColor(R.color.icon_inactive), PorterDuff.Mode.SRC_IN);
        assertEquals(off, shuffle.getColorFilter());

        // The toasts and tints change on the click itself, and the repeat mode reaches the bound
        // service without any deliver.
        shuffle.performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(on, shuffle.getColorFilter());
        repeat.performClick();
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());

        // The menu sets the same states as the buttons: repeat all switches to the plain repeat
        // icon with the active tint, shuffle off takes the inactive tint.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertEquals(on, repeat.getColorFilter());
        assertEquals(off, shuffle.getColorFilter());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());

        // A second screen opened while the first still lives reads the kept modes;
        // onPrepareOptionsMenu is called so the checked items reflect them.
        Audio23998 reopened = open();
        Menu menu = shadowOf(reopened).getOptionsMenu();
        reopened.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
        assertEquals(on, ((ImageButton) reopened.findViewById(R.id.indicator_repeat)).getColorFilter());
    }

    /** Serves a Shoutcast status line and a radio playlist of one live stream, which the screen lists third. */
    private static LoopbackServer radio(String status) throws Exception {
        // The status page is served at "/7.html" beside the stream.
        LoopbackServer server = new LoopbackServer().serve("/7.html", "text/html", "<html><body>" + status + "</body></html>");
        // One m3u entry; a length of -1 in EXTINF marks a stream of unknown length, listed after
        // the two local tracks.
        server.serve("/radio.m3u", "audio/x-mpegurl", "#EXTM3U\n#EXTINF:-1,Live radio\n" + server.url("/live") + "\n");
        ScreenTestSupport.playlistUrl = server.url("/radio.m3u");
        return server;
    }

    /** Opens the expandable screen; its manager finds no saved list, so it expands the arrays. */
    private ActivityController<Screen> openExpanded(Intent intent) {
        // Both manager runs are needed: the screen's first command leads to a second, and only
        // after that does the list hold the third row.
        ActivityController<Screen> controller = start(Screen.class, intent, null);
        runManager(Manager.class, nextStarted(Audio23998_PlaylistManager.class));
        runManager(Manager.class, nextStarted(Audio23998_PlaylistManager.class));
        return controller;
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsServerStatus() throws Exception {
        try (LoopbackServer server = radio("12,1,40,100,9,128,Band - Song")) {
            Screen screen = openExpanded(null).get();
            assertEquals("Live radio", text(row(screen, 2), R.id.row_title));
            contextMenu(screen, 2, R.string.audio_context_menu_track_info);
            await(() -> screen.showingTrackInfo);
            View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
            // The track title and the song from the status line are joined by a blank line.
            assertEquals("Live radio\n\nBand - Song", text(info, R.id.title_text));
            // As the expected text shows, 12 appears as listeners, 9 as unique, 40 as peak, 100 as
            // maximum and 128 as the bitrate.
            assertEquals("Stream is online\nListeners: 12 (9 unique)\nPeak listeners: 40\nMaximum listeners: 100\nBitrate: 128 kbps",
                    text(info, R.id.shoutcast_text));
        }
    }

    @Test
    public void trackInfoArrivingDuringARotationEndsInTheErrorToast() throws Exception {
        // This status line ends with an empty song field.
        try (LoopbackServer server = radio("1,1,1,1,1,1,")) {
            ActivityController<Screen> controller = openExpanded(null);
            Screen screen = controller.get();
            contextMenu(screen, 2, R.string.audio_context_menu_track_info);
            // Waits up to 20 seconds for the background lookup to finish before driving the looper
            // by hand.
            screen.currentTask.get(20, TimeUnit.SECONDS);
            // The result arrives; the dialogs are switched by a post that the rotation overtakes.
            while (screen.pendingTrack != null) {
                // runOneTask rather than idling, so the loop stops as soon as the result is taken
                // and the later dialog switch stays queued.
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
            Bundle state = new Bundle();
            // The rotation is done by hand rather than through rotate so the saved Bundle can seed
            // the new screen directly.
            controller.pause().stop().saveInstanceState(state).destroy();
            // Activity restores the progress dialog on the new screen, which has no track to look up.
            Screen rotated = start(Screen.class, null, state).get();
            assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
            // After the error the rotated screen no longer holds a dialog under id 3.
            assertNull(shadowOf(rotated).getDialogById(3));
        }
    }

    @Test
    public void autoPlayStartsOnAStoppedPlayerButNotOverOneBusyWithAnotherList() throws Exception {
        // Durations for the first track of both screens, since the service first plays another
        // screen's list.
        media("Audio23998/tone1.wav", 5000);
        media("Audio23994/tone1.wav", 5000);
        try (LoopbackServer server = radio("1,1,1,1,1,1,")) {
            Intent autoPlay = new Intent(app, Screen.class).putExtra("AutoPlayTrack", 0);
            // The service is set to another screen's playlist and playing its first track, so this
            // screen finds the player busy.
            service.setPlaylist(PlaylistTest.screenPlaylist(app));
            service.onStartCommand(new Intent(service.getPlayAction()).putExtra("com.cyrevik.kissass_anbya2.extra.TRACK_INDEX", 0), 0, 1);
            ShadowLooper.idleMainLooper();
            ActivityController<Screen> busy = openExpanded(autoPlay);
            // Drains every started service; none may carry the play action, so the auto-play
            // request is ignored.
            for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
                assertFalse(service.getPlayAction().equals(started.getAction()));
            }
            assertEquals("Morning tone 1", service.getNowPlayingText());

            // Destroys the busy screen, drops its started intents and stops the service, giving a
            // stopped player.
            busy.pause().stop().destroy();
            shadowOf(app).clearStartedServices();
            service.onStartCommand(new Intent(service.getStopAction()), 0, 2);
            // Removing the saved list makes the manager expand again, as on the first open.
            app.deleteFile("Audio23998_playlist.json");
            openExpanded(autoPlay);
            deliver();
            // On a stopped player the AutoPlayTrack extra plays this screen's track 0.
            assertEquals("Morning tone 4", service.getNowPlayingText());
        }
    }

    @Test
    public void aRotationLeavesTheAutoPlayedTrackRunning() throws Exception {
        media("Audio23998/tone1.wav", 5000);
        ActivityController<Audio23998> controller = start(Audio23998.class, new Intent(app, Audio23998.class).putExtra("AutoPlayTrack", 0), null);
        deliver();
        assertTrue(service.isPlaying());
        // Cleared so only the intents the rotation causes are checked below.
        shadowOf(app).clearStartedServices();
        rotate(controller);
        // The recreated screen must not send play again for the track already running.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            assertFalse(service.getPlayAction().equals(started.getAction()));
        }
    }

    @Test
    public void refreshExpandsAgainWithTheSpinnerAndStopStopsPlayback() throws Exception {
        media("Audio23998/tone1.wav", 5000);
        try (LoopbackServer server = radio("1,1,1,1,1,1,")) {
            Screen screen = openExpanded(null).get();
            MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
            // The refresh action view is collapsed until a refresh is under way.
            assertFalse(refresh.isActionViewExpanded());
            shadowOf(screen).clickMenuItem(R.id.refresh);
            Intent expand = nextStarted(Audio23998_PlaylistManager.class);
            assertEquals(PM + "action.EXPAND", expand.getAction());
            // The expand command carries the resource id of the screen's track file array.
            assertEquals(R.array.Audio23998_track_files, expand.getIntExtra(EXTRA + "FILES_RES_ID", 0));
            // The spinner stays expanded while the manager's command is pending and collapses once
            // it has run.
            assertTrue(refresh.isActionViewExpanded());
            runManager(Manager.class, expand);
            assertFalse(refresh.isActionViewExpanded());
            // Two local tracks plus the live stream from the m3u.
            assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());

            row(screen, 0).performClick();
            deliver();
            assertTrue(service.isPlaying());
            // Stop resets the controls to "No track" and the play button once the command is
            // delivered.
            shadowOf(screen).clickMenuItem(R.id.stop);
            deliver();
            assertTrue(service.isStopped());
            assertEquals("No track", text(screen.findViewById(R.id.music_controls), R.id.track_title));
            assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        }
    }

    @Test
    public void sharesATrackAndWhatIsPlaying() throws Exception {
        media("Audio23998/tone2.wav", 3000);
        Audio23998 screen = open();
        shadowOf(screen).clickMenuItem(R.id.share);
        // With nothing playing, the options share text names the app instead of a track.
        assertEquals("Listening to kissass anbya2", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        // The context menu shares the chosen row even though nothing plays.
        contextMenu(screen, 1, R.string.audio_context_menu_share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Evening tone 4", share.getStringExtra(Intent.EXTRA_TEXT));

        // Once row 1 plays, the options share names it too.
        row(screen, 1).performClick();
        deliver();
        shadowOf(screen).clickMenuItem(R.id.share);
        share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Evening tone 4", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void setsRingtoneNotificationAndAlarmThroughThePermissionSteps() throws Exception {
        // Mounted storage with the write-settings op refused makes the first pick go through both
        // permission steps.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        writeSettings(AppOpsManager.MODE_ERRORED);
        Audio23998 screen = open();
        contextMenu(screen, 0, R.string.audio_context_menu_ringtone);
        allowWriteSettings(screen, Activity.RESULT_OK);
        grantStorage(screen);
        // After both steps the sound is set as a ringtone, RingtoneManager type 1.
        assertSetsSound(nextStarted(SetRingtoneService.class), "Morning tone 4", "Audio23998", 1);

        contextMenu(screen, 1, R.string.audio_context_menu_notification_sound);
        // Later picks go straight through with no further steps; notification is type 2 and alarm
        // type 4.
        assertSetsSound(nextStarted(SetRingtoneService.class), "Evening tone 4", "Audio23998", 2);
        contextMenu(screen, 1, R.string.audio_context_menu_alarm_sound);
        assertSetsSound(nextStarted(SetRingtoneService.class), "Evening tone 4", "Audio23998", 4);
    }
}
