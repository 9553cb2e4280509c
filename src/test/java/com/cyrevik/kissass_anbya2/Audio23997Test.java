/*
 * Exercises the Audio23997 screen end to end under Robolectric against the real AudioService bound
 * in setup. A media info provider gives every source 5000 ms, so any played track totals 0:05.
 * deliverCommands hands the screen's commands to the service, and nextStarted reads other started
 * services straight from the shadow activity. row forces a 480 by 800 layout so rows are found by
 * adapter position, and text returns null for a hidden view so tests can assert a section is
 * absent. Track-info helpers idle the main looper and then wait on screen.runningTask.
 */
package com.cyrevik.kissass_anbya2;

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
import static com.cyrevik.kissass_anbya2.ScreenTestSupport.runServices;
import static com.cyrevik.kissass_anbya2.ScreenTestSupport.savePlaylist;
import static com.cyrevik.kissass_anbya2.ScreenTestSupport.tint;
import static com.cyrevik.kissass_anbya2.ScreenTestSupport.writeSettings;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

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

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ScreenTestSupport.ManagedDialogs.class)
public class Audio23997Test {

    /**
     * The manager's load intent in loadLiveStream is created against this application.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService service;
    /**
     * Kept so the rotation test can rotate the same screen and read the activity that replaces it.
     */
    private ActivityController<Audio23997> controller;

    @Before
    public void bindTheRealService() {
        service = bindAudioService().get();
        // Applies to every data source, with no preparation delay, so any track prepares at once
        // and is 5000 ms long.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
    }

    /** Hands the service the commands the screen started, as the system would. */
    private void deliverCommands() {
        // Unlike the Audio23996 tests, no list collects other starts here; tests that need those
        // read them with nextStarted.
        runServices(service, null, null, 0);
    }

    /** Opens the screen from the launcher's third row. */
    private Audio23997 open() {
        controller = openScreen(Audio23997.class, fromLauncher(2, Audio23997.class));
        return controller.get();
    }

    private static View row(Audio23997 screen, int position) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // findViewByPosition returns only laid-out views, so the list is measured and laid out at
        // a fixed 480 by 800 first; without it the row lookup could come back null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.getLayoutManager().findViewByPosition(position);
    }

    private static String text(View parent, int id) {
        TextView view = parent.findViewById(id);
        // Null for INVISIBLE or GONE as well as for a missing value, which lets assertNull check
        // that a section such as the stream status is hidden.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /** Long-presses a row and picks the context menu's item with this title. */
    private static void contextMenu(Audio23997 screen, int position, int title) {
        pick(row(screen, position), title);
        // Runs what the menu pick posted, so its effect is in place before the caller checks.
        ShadowLooper.idleMainLooper();
    }

    /** Lets the track-info lookup finish and returns the info dialog's view. */
    private static View trackInfo(Audio23997 screen) throws Exception {
        // Idled first, so the task the pick started is set before runningTask is read.
        ShadowLooper.idleMainLooper();
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) afterLookup(screen.runningTask);
        assertTrue(dialog.isShowing());
        // The scrollview is returned so the caller's lookups search only the dialog's content.
        return dialog.findViewById(R.id.scrollview);
    }

    /**
     * With no track chosen, the seek bar is disabled, Pause is GONE and the controls read No track
     * and 0:00.
     */
    @Test
    public void opensWithItsTitleItsTracksAndNoTrackInTheControls() {
        Audio23997 screen = open();
        assertEquals("Playlist 3", screen.getSupportActionBar().getTitle());
        assertEquals("Morning tone 3", text(row(screen, 0), R.id.row_title));
        assertEquals("A short evening tone", text(row(screen, 1), R.id.row_description));
        assertEquals(screen.getString(R.string.no_track), text(screen.getWindow().getDecorView(), R.id.track_title));
        assertEquals("0:00", text(screen.getWindow().getDecorView(), R.id.time_current));
        assertFalse(screen.findViewById(R.id.seekbar).isEnabled());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
    }

    /**
     * Trace: 5000 ms gives 0:05 total. Two seconds of main-looper time give progress 2000 and
     * 0:02. A user seek to 4000 sets the service to exactly 4000, shown as 0:04. Next moves to the
     * second track, and prev comes back to the first while play continues.
     */
    @Test
    public void playsATrackTappedAndActsOnTheControls() throws Exception {
        Audio23997 screen = open();
        View controls = screen.findViewById(R.id.music_controls);
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        row(screen, 0).performClick();
        deliverCommands();
        assertTrue(service.isPlaying());
        assertEquals("Morning tone 3", text(controls, R.id.track_title));
        assertEquals("0:05", text(controls, R.id.time_total));
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals("0:02", text(controls, R.id.time_current));
        assertEquals(2000, seekBar.getProgress());
        // Saves an image of the playing screen under target.
        StartApp.screenshot(screen.getWindow().getDecorView(), "target/Audio23997.png");

        tap(screen, R.id.pause);
        deliverCommands();
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        tap(screen, R.id.play);
        deliverCommands();
        assertTrue(service.isPlaying());
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 4000, true);
        ShadowLooper.idleMainLooper();
        assertEquals(4000, service.getPosition());
        assertEquals("0:04", text(controls, R.id.time_current));

        tap(screen, R.id.next);
        deliverCommands();
        assertEquals("Evening tone 3", text(controls, R.id.track_title));
        tap(screen, R.id.prev);
        deliverCommands();
        assertEquals("Morning tone 3", text(controls, R.id.track_title));
        assertTrue(service.isPlaying());
    }

    /**
     * Tags are registered on the second tone's asset, which row 1 plays. The stream status section
     * is hidden for a local asset. After a rotation the new activity keeps the dialog under id 2,
     * and its content still holds the tags and the description.
     */
    @Test
    public void showsAnAssetsTagsAndKeepsTheDialogOnRotation() throws Exception {
        // The screen opens its own descriptor of the asset: the stand-in retriever knows it by its offset.
        DataSource source = asset("Audio23997/tone2.wav");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        Audio23997 screen = open();
        contextMenu(screen, 1, R.string.audio_context_menu_track_info);
        View info = trackInfo(screen);
        assertEquals("Evening tone 3", text(info, R.id.title_text));
        assertEquals("Artist", text(info, R.id.artist_text));
        assertEquals("Album", text(info, R.id.album_text));
        assertEquals("1999", text(info, R.id.year_text));
        assertEquals("A short evening tone", text(info, R.id.description_text));
        assertNull(text(info, R.id.shoutcast_text));

        // Activity restores the dialog on the new screen, as its own.
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The left argument is evaluated before the assignment, so the old dialog is compared with
        // the rotated one, which dialog holds afterwards.
        assertNotSame(dialog, dialog = rotate(controller));
        assertSame(dialog, shadowOf(controller.get()).getDialogById(2));
        info = trackInfo(controller.get());
        assertEquals("Artist", text(info, R.id.artist_text));
        assertEquals("A short evening tone", text(info, R.id.description_text));
    }

    /** Hands the open screen a playlist of one live stream the way its manager does: a file it loads. */
    private void loadLiveStream(String url) throws Exception {
        // Arguments in order: an id, the files, the titles, the descriptions and the types; type
        // live marks the URL as a stream.
        savePlaylist(23997, new String[] {url}, new String[] {"Radio"}, new String[] {"A live stream"},
                new String[] {"live"});
        runManager(Audio23997_PlaylistManager.class,
                Audio23997_PlaylistManager.newLoadIntent(app, "Audio23997_playlist.json"));
    }

    /**
     * The status page's fields map, per the assertions, to listeners 12, peak 40, maximum 100,
     * unique 9 and bitrate 128, with the last field appended to the title after a blank line. The
     * description comes from the playlist entry.
     */
    @Test
    public void showsALiveStreamsStatusFromItsServer() throws Exception {
        try (LoopbackServer server = new LoopbackServer().serve("/7.html", "text/html",
                "<html><body>12,1,40,100,9,128,Band - Song</body></html>")) {
            Audio23997 screen = open();
            loadLiveStream(server.url("/stream"));
            contextMenu(screen, 0, R.string.audio_context_menu_track_info);
            View info = trackInfo(screen);
            assertEquals("Radio\n\nBand - Song", text(info, R.id.title_text));
            assertEquals("Stream is online\nListeners: 12 (9 unique)\nPeak listeners: 40\n"
                    + "Maximum listeners: 100\nBitrate: 128 kbps", text(info, R.id.shoutcast_text));
            assertEquals("A live stream", text(info, R.id.description_text));
        }
    }

    /**
     * Here the body has no html wrapper and the first two fields are 0, and it reads as offline.
     * The screen stores the stream URL in lastBadHtml and starts no task on the next pick, whose
     * dialog shows only the title. Showing dialog 3 directly gives the error toast.
     */
    @Test
    public void anOfflineStreamIsNotAskedAgainAndNoTrackGivesTheErrorToast() throws Exception {
        try (LoopbackServer server = new LoopbackServer().serve("/7.html", "text/html", "0,0,40,100,9,128,")) {
            Audio23997 screen = open();
            loadLiveStream(server.url("/stream"));
            contextMenu(screen, 0, R.string.audio_context_menu_track_info);
            assertTrue(text(trackInfo(screen), R.id.shoutcast_text).startsWith("Stream is offline"));
            assertEquals(server.url("/stream"), screen.lastBadHtml);
            ShadowDialog.getLatestDialog().dismiss();
            contextMenu(screen, 0, R.string.audio_context_menu_track_info);
            // No new lookup ran, so the dialog read next is the one the pick showed without
            // waiting.
            assertNull(screen.runningTask);
            assertEquals("Radio", text(trackInfo(screen), R.id.title_text));

            // Called on the screen itself to check that id 3 ends in the error toast.
            screen.showDialog(3);
            ShadowLooper.idleMainLooper();
            assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        }
    }

    private static void tap(Audio23997 screen, int id) {
        screen.findViewById(id).performClick();
        // Idled so that the click's posted updates to the views and the toast have run.
        ShadowLooper.idleMainLooper();
    }

    private static void menu(Audio23997 screen, int id) {
        // Dispatches through the options menu's own action path, then idles for its effects.
        shadowOf(screen).getOptionsMenu().performIdentifierAction(id, 0);
        ShadowLooper.idleMainLooper();
    }

    private String saved(String key) {
        // Reads the preference the screen saved the mode under; null if it was never written.
        return modes().getString(key, null);
    }

    private static boolean tinted(Audio23997 screen, int id, int color) {
        // Compared with equals, so tint must build a filter equal to the one the screen set, not
        // the same instance.
        return tint(color).equals(((ImageView) screen.findViewById(id)).getColorFilter());
    }

    /**
     * The shuffle button turns shuffle on and the menu turns it off, saving SHUFFLE and then
     * SEQUENTIAL. Repeat clicks go ONE_TRACK, ALL_TRACKS, OFF, each toasting, and the menu then
     * sets ALL_TRACKS. Each change updates the saved preference and the indicator's tint or
     * drawable.
     */
    @Test
    public void shufflesAndRepeatsFromTheButtonsAndTheMenu() {
        Audio23997 screen = open();
        assertTrue(tinted(screen, R.id.indicator_shuffle, R.color.icon_inactive));
        tap(screen, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", saved("PLAYLIST_MODE"));
        assertTrue(tinted(screen, R.id.indicator_shuffle, R.color.icon_active));
        menu(screen, R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", saved("PLAYLIST_MODE"));
        assertTrue(tinted(screen, R.id.indicator_shuffle, R.color.icon_inactive));

        tap(screen, R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals("ONE_TRACK", saved("REPEAT_MODE"));
        assertEquals(R.drawable.ic_repeat_one_black_24dp,
                shadowOf(((ImageView) screen.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
        tap(screen, R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        assertEquals("ALL_TRACKS", saved("REPEAT_MODE"));
        tap(screen, R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        assertTrue(tinted(screen, R.id.indicator_repeat, R.color.icon_inactive));
        menu(screen, R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", saved("REPEAT_MODE"));
        assertTrue(tinted(screen, R.id.indicator_repeat, R.color.icon_active));

        // A new screen shows the kept modes, in its menu too.
        screen = Robolectric.buildActivity(Audio23997.class).setup().get();
        assertTrue(tinted(screen, R.id.indicator_repeat, R.color.icon_active));
        // Called explicitly so the menu's checked items reflect the kept modes before they are
        // read.
        screen.onPrepareOptionsMenu(shadowOf(screen).getOptionsMenu());
        assertTrue(shadowOf(screen).getOptionsMenu().findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(shadowOf(screen).getOptionsMenu().findItem(R.id.shuffle_mode_off).isChecked());
    }

    /** The next service the screen started of this class, null if none. */
    private static Intent nextStarted(Audio23997 screen, Class<?> service) {
        // Drains the shadow's queue: starts of other classes read on the way are consumed and not
        // seen again, and null means the queue ran out.
        for (Intent started; (started = shadowOf(screen).getNextStartedService()) != null; ) {
            if (started.getComponent().getClassName().equals(service.getName())) {
                return started;
            }
        }
        return null;
    }

    /**
     * The ringtone pick first waits on the settings step. After RESULT_OK no SetRingtoneService
     * start exists yet, because storage is still needed. Once storage is granted the ringtone
     * start appears, so entry 0 needs no new pick. The notification and alarm picks then each
     * start one service for the first row's track.
     */
    @Test
    public void setsARingtoneThroughTheSettingsAndStoragePermissions() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        writeSettings(AppOpsManager.MODE_ERRORED);
        Audio23997 screen = open();
        contextMenu(screen, 0, R.string.audio_context_menu_ringtone);
        allowWriteSettings(screen, Activity.RESULT_OK);
        assertNull(nextStarted(screen, SetRingtoneService.class));
        grantStorage(screen);
        // Parallel to items: entry i is the type the i-th start must carry.
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        int[] items = {0, R.string.audio_context_menu_notification_sound, R.string.audio_context_menu_alarm_sound};
        for (int i = 0; i < types.length; i++) {
            if (i > 0) {
                contextMenu(screen, 0, items[i]);
            }
            assertSetsSound(nextStarted(screen, SetRingtoneService.class), "Morning tone 3", "Audio23997", types[i]);
        }
    }

    /**
     * Storage permission is granted up front, so only the removed storage and then the live type
     * refuse. Each refusal is a toast naming the sound, and no SetRingtoneService start is left in
     * the queue.
     */
    @Test
    public void setsNoSoundWithoutStorageOrForALiveStream() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Audio23997 screen = open();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        contextMenu(screen, 0, R.string.audio_context_menu_alarm_sound);
        assertEquals("No storage to save the alarm sound", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        try (LoopbackServer server = new LoopbackServer()) {
            loadLiveStream(server.url("/stream"));
        }
        contextMenu(screen, 0, R.string.audio_context_menu_alarm_sound);
        assertEquals("A live stream can't be set as alarm sound", ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted(screen, SetRingtoneService.class));
    }

    /**
     * A row's share names that row. With nothing playing, the menu's share names kissass anbya2,
     * and once the first row plays it names that track.
     */
    @Test
    public void sharesATrackAndWhatIsPlaying() {
        Audio23997 screen = open();
        contextMenu(screen, 1, R.string.audio_context_menu_share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Evening tone 3", share.getStringExtra(Intent.EXTRA_TEXT));
        menu(screen, R.id.share);
        assertEquals("Listening to kissass anbya2",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        row(screen, 0).performClick();
        deliverCommands();
        menu(screen, R.id.share);
        assertEquals("Listening to Morning tone 3",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * The saved-state bundle marks the playlist as expandable and asks for the refresh action.
     * Refresh expands the action view and starts an EXPAND intent for the manager. Running that
     * intent collapses the view and leaves the second row as Evening tone 3. Stop then stops the
     * service and shows Play again.
     */
    @Test
    public void refreshesThroughItsManagerAndStops() {
        // The screen's tracks are all bundled, so it offers refresh as it does once recreated from a
        // playlist that needed expanding.
        Bundle expandable = new Bundle();
        expandable.putBoolean("PlaylistIsExpandable", true);
        expandable.putBoolean("NeedRefreshAction", true);
        Audio23997 screen = Robolectric.buildActivity(Audio23997.class).setup(expandable).get();
        ShadowLooper.idleMainLooper();
        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        menu(screen, R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        // Taken from the shadow's queue, skipping starts of other classes.
        Intent expand = nextStarted(screen, Audio23997_PlaylistManager.class);
        assertEquals("com.cyrevik.kissass_anbya2.Audio23997.PlaylistManager.action.EXPAND", expand.getAction());
        runManager(Audio23997_PlaylistManager.class, expand);
        assertFalse(refresh.isActionViewExpanded());
        assertEquals("Evening tone 3", text(row(screen, 1), R.id.row_title));

        row(screen, 0).performClick();
        deliverCommands();
        assertTrue(service.isPlaying());
        menu(screen, R.id.stop);
        deliverCommands();
        assertTrue(service.isStopped());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }
}
