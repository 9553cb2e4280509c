/*
 * Drives the Audio24001 screen under Robolectric against a real bound AudioService. Each test
 * opens the screen the way the launcher does and then acts only through its rows, buttons, seek
 * bar and menus. After every action that can start a service, deliver() hands the screen's intents
 * to the bound service and the playlist manager, and collects any other started intents in started
 * for the assertions. MediaPlayer is shadowed so that every source lasts 5000 ms. Teardown ends
 * the screen before the service and then resets the shadowed data sources.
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
import static com.cyrevik.kissass_anbya2.ScreenTestSupport.keyAssetsByOffset;
import static com.cyrevik.kissass_anbya2.ScreenTestSupport.modes;
import static com.cyrevik.kissass_anbya2.ScreenTestSupport.openScreen;
import static com.cyrevik.kissass_anbya2.ScreenTestSupport.pick;
import static com.cyrevik.kissass_anbya2.ScreenTestSupport.rotate;
import static com.cyrevik.kissass_anbya2.ScreenTestSupport.runServices;
import static com.cyrevik.kissass_anbya2.ScreenTestSupport.savePlaylist;
import static com.cyrevik.kissass_anbya2.ScreenTestSupport.withPlaylist;
import static com.cyrevik.kissass_anbya2.ScreenTestSupport.writeSettings;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.PorterDuffColorFilter;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Audio24001 opened from the launcher, each job done through its own buttons and menus. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// Robolectric keeps managed dialogs in a map a recreated activity does not get back; this shadow
// lets Activity manage them, as on a device (one shadow of Activity for all tests in the run).
@Config(shadows = ScreenTestSupport.ManagedDialogs.class)
public class Audio24001Test {

    /** The screen as it is when its tracks hold a playlist: its manager loads and expands the list. */
    public static class Expandable extends Audio24001 {
        /**
         * Sends every resource lookup the screen makes through withPlaylist for Audio24001. Tests
         * that use this subclass build it with a null intent instead of going through the
         * launcher.
         */
        @Override
        public Resources getResources() {
            return withPlaylist(super.getResources(), Audio24001.class);
        }
    }

    /**
     * Receives the granted permissions and the started-service queue that the tests inspect
     * through shadowOf(app).
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds, in start order, the intents that runServices did not hand to AudioService or the
     * playlist manager; the sound tests count and check these.
     */
    private final List<Intent> started = new ArrayList<>();
    private ServiceController<AudioService> service;
    /**
     * Stays null until a test opens a screen, so the teardown skips the lifecycle calls when no
     * screen was opened.
     */
    private ActivityController<? extends Audio24001> controller;
    private Audio24001 screen;

    @Before
    public void bindTheRealService() {
        // Every data source reports 5000 ms with no preparation delay, which is why a tapped track
        // shows 0:05 as its total time.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        keyAssetsByOffset();
        service = bindAudioService();
    }

    @After
    public void closeTheScreenAndStopTheService() {
        // The screen's receivers are on LocalBroadcastManager, which outlives the test.
        if (controller != null) {
            // The screen is taken through pause, stop and destroy while the service it is bound to
            // still exists, and only then is the service destroyed.
            controller.pause().stop().destroy();
        }
        service.destroy();
        // Forgets the data sources registered during the test, so tags added for one test do not
        // carry into the next.
        DataSource.reset();
    }

    private static void idle() {
        // Runs every task already queued on the main looper without moving the shadow clock
        // forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the screen's row in the launcher and opens the screen it starts. */
    private void open() {
        // The intent comes from the launcher's row 6, so the screen starts with the same intent it
        // would get from a real tap.
        open(Audio24001.class, fromLauncher(6, Audio24001.class));
    }

    private void open(Class<? extends Audio24001> type, Intent intent) {
        controller = openScreen(type, intent);
        screen = controller.get();
    }

    /** Runs the services the screen started: AudioService and the playlist manager; keeps the others. */
    private void deliver() {
        // Called after any action that may start services, so the screen's requests are handled
        // before the next assertion reads the service or the views.
        runServices(service.get(), Audio24001_PlaylistManager.class, started, 0);
    }

    private View row(int position) {
        // Looks the row up by adapter position, so the row needs a bound view holder; if the
        // position is not laid out, the lookup returns null and itemView fails.
        return ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean shows(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        deliver();
    }

    /** Long-presses the row and picks the entry of the context menu that opens. */
    private void contextMenu(int position, int entry) {
        // The picked item may post work and start services, so the main looper is idled first and
        // the started intents are delivered after that.
        pick(row(position), entry);
        idle();
        deliver();
    }

    private void optionsMenu(int id) {
        // Acts on the options menu the shadow kept, so the item's handler runs without the
        // overflow ever being shown.
        shadowOf(screen).getOptionsMenu().performIdentifierAction(id, 0);
        deliver();
    }

    /** Waits for the info task the screen started, if it has not delivered yet, and shows its result. */
    private void finishTrackInfo() throws Exception {
        // The task field is read at call time, so this must follow the menu pick that started the
        // lookup.
        afterLookup(screen.currentTask);
    }

    private String sharedText() {
        // getNextStartedActivity removes the intent it returns, so each call reads the next share
        // in order.
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** A playlist file as the manager saves it: the first asset and a live stream at the URL. */
    private void savePlaylistFile(String liveUrl) throws Exception {
        // The arrays run in parallel, one entry per track: files, titles, descriptions, types.
        // Index 1 is the live stream, which is why the live tests act on row 1.
        savePlaylist(24001, new String[] {"tone1.wav", liveUrl}, new String[] {"Morning tone 7", "Radio 7"},
                new String[] {"A short morning tone", "Live"}, new String[] {"asset", "live"});
    }

    @Test
    public void opensWithItsTitleItsTracksAndNoTrackPlaying() {
        open();
        assertEquals("Playlist 7", screen.getSupportActionBar().getTitle());
        assertEquals("Morning tone 7", ((TextView) row(0).findViewById(R.id.row_title)).getText());
        assertEquals("A short evening tone", ((TextView) row(1).findViewById(R.id.row_description)).getText());
        // No track has been picked yet, so the title shows the placeholder and the clock stays at
        // 0:00.
        assertEquals("No track", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertFalse(screen.findViewById(R.id.seekbar).isEnabled());
        assertTrue(shows(R.id.play));
        assertFalse(shows(R.id.pause));
    }

    @Test
    public void aTappedTrackPlaysAndTheControlsActOnTheService() throws Exception {
        open();
        row(0).performClick();
        // The row tap only sends an intent; the service starts playing once deliver runs that
        // intent.
        deliver();
        assertTrue(service.get().isPlaying());
        assertEquals("Morning tone 7", text(R.id.track_title));
        assertEquals("0:05", text(R.id.time_total));
        assertTrue(shows(R.id.pause));
        assertFalse(shows(R.id.play));
        // Moving the shadow clock 2 s lets playback and the screen's progress updates reach 2000
        // ms, which the label shows as 0:02.
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        assertEquals(2000, seekBar.getProgress());
        assertEquals("0:02", text(R.id.time_current));
        StartApp.screenshot(screen.getWindow().getDecorView(), "target/Audio24001.png");

        click(R.id.pause);
        assertTrue(service.get().isPaused());
        assertTrue(shows(R.id.play));
        // Calls the listener directly with fromUser true, as a drag would; the idle afterwards
        // runs whatever the seek posts, so the service reaches 4000 ms.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 4000, true);
        idle();
        assertEquals(4000, service.get().getPosition());
        click(R.id.play);
        assertTrue(service.get().isPlaying());
        // The check is a lower bound because playback keeps running after resume.
        assertTrue("resumed where it was sought", service.get().getPosition() >= 4000);

        click(R.id.next);
        // next moves to track 1, and prev returns to track 0; the title is checked on both the
        // service and the screen.
        assertEquals("Evening tone 7", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Morning tone 7", service.get().getNowPlayingText());
        assertEquals("Morning tone 7", text(R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatFromTheButtonsAndTheMenuAreShownToldAndKept() {
        open();
        ImageView shuffle = screen.findViewById(R.id.indicator_shuffle);
        ImageView repeat = screen.findViewById(R.id.indicator_repeat);
        // The play button's tint is taken as the active colour; the shuffle indicator starts with
        // a different filter because shuffle is off.
        PorterDuffColorFilter active = (PorterDuffColorFilter) ((ImageView) screen.findViewById(R.id.play)).getColorFilter();
        assertFalse(active.equals(shuffle.getColorFilter()));
        click(R.id.indicator_shuffle);
        assertEquals(active, shuffle.getColorFilter());
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(active, repeat.getColorFilter());

        // The modes are saved under the enum names, so the preferences show SHUFFLE and ONE_TRACK
        // after one tap on each indicator.
        SharedPreferences prefs = modes();
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
        optionsMenu(R.id.shuffle_mode_off);
        optionsMenu(R.id.repeat_mode_all);
        // The menu sets the modes back without the indicator buttons; shuffle loses the active
        // tint and both stored values change.
        assertFalse(active.equals(shuffle.getColorFilter()));
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));

        // A new screen reads the kept modes back, and its menu checks them.
        controller.recreate();
        screen = controller.get();
        // The recreated screen's menu is rebuilt and the looper idled, so the checked items come
        // from the stored modes before they are read.
        screen.invalidateOptionsMenu();
        idle();
        Menu menu = shadowOf(screen).getOptionsMenu();
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void trackInfoOfAFileShowsItsTagsAndSurvivesARotation() throws Exception {
        // Row 1 plays tone2.wav, so its tags are added to that data source; the title and
        // description still come from the screen's own track text.
        DataSource tone2 = asset("Audio24001/tone2.wav");
        ShadowMediaMetadataRetriever.addMetadata(tone2, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sox");
        ShadowMediaMetadataRetriever.addMetadata(tone2, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(tone2, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        open();
        contextMenu(1, R.string.audio_context_menu_track_info);
        finishTrackInfo();
        assertInfo(screen.trackInfoView, "Evening tone 7", "Sox", "Tones", "2024", "A short evening tone");
        // A file has no stream status, so the status view stays gone.
        assertEquals(View.GONE, screen.trackInfoView.findViewById(R.id.shoutcast_text).getVisibility());

        // After the rotation the new screen rebuilds trackInfoView with the same five texts.
        rotate(controller);
        screen = controller.get();
        assertInfo(screen.trackInfoView, "Evening tone 7", "Sox", "Tones", "2024", "A short evening tone");
    }

    /**
     * The texts follow the order of ids: title, artist, album, year, description. Fewer than five
     * texts throws ArrayIndexOutOfBoundsException.
     */
    private static void assertInfo(View info, String... texts) {
        int[] ids = {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.description_text};
        assertTrue(info.isShown());
        for (int i = 0; i < ids.length; i++) {
            assertEquals(texts[i], ((TextView) info.findViewById(ids[i])).getText().toString());
        }
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsServersStatus() throws Exception {
        // The status page sits at /7.html on the stream's server, not at the stream path /live,
        // and it is wrapped in an HTML body.
        try (LoopbackServer server = new LoopbackServer().serve("/7.html", "text/html",
                "<html><body>12,1,40,100,9,128,Song</body></html>")) {
            // The saved playlist gives Expandable's manager row 1 as a live stream at this server.
            savePlaylistFile(server.url("/live"));
            open(Expandable.class, null);
            deliver();
            contextMenu(1, R.string.audio_context_menu_track_info);
            finishTrackInfo();
            // The expected text uses the platform separator, so it matches the screen on any host.
            String nl = System.getProperty("line.separator");
            // The title is the track title, a blank line, then the song from the last field of the
            // status line.
            assertEquals("Radio 7" + nl + nl + "Song", ((TextView) screen.trackInfoView.findViewById(R.id.title_text)).getText().toString());
            assertEquals("Stream is online" + nl + "Listeners: 12 (9 unique)" + nl + "Peak listeners: 40" + nl
                    + "Maximum listeners: 100" + nl + "Bitrate: 128 kbps",
                    ((TextView) screen.trackInfoView.findViewById(R.id.shoutcast_text)).getText().toString());

            // A live stream cannot become an alarm sound.
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            contextMenu(1, R.string.audio_context_menu_alarm_sound);
            assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)),
                    ShadowToast.getTextOfLatestToast());
            // Refusing a live stream starts nothing, even with storage mounted and granted.
            assertTrue(started.isEmpty());
        }
    }

    @Test
    public void aRotationAsTheInfoArrivesEndsInTheErrorToast() throws Exception {
        // The same status line served without HTML, so only the timing of the rotation differs
        // from the previous test.
        try (LoopbackServer server = new LoopbackServer().serve("/7.html", "text/html", "12,1,40,100,9,128,Song")) {
            savePlaylistFile(server.url("/live"));
            open(Expandable.class, null);
            deliver();
            pick(row(1), R.string.audio_context_menu_track_info);
            // The info arrives (the task's result runs), and the screen turns before it shows it.
            screen.currentTask.get(20, TimeUnit.SECONDS);
            // Runs posted tasks one at a time and stops as soon as currentTask is cleared, so
            // later posted tasks are still unrun when the screen turns.
            while (screen.currentTask != null) {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
            rotate(controller);
            screen = controller.get();
            // The recreated screen reports failure because the result was used up before the
            // rotation.
            assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void ringtoneNotificationAndAlarmGoThroughThePermissionStepsToTheService() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Write-settings access starts errored, so the ringtone request has to go through the
        // settings step first.
        writeSettings(AppOpsManager.MODE_ERRORED);
        open();
        contextMenu(0, R.string.audio_context_menu_ringtone);
        // Granting write settings alone starts nothing; storage is still missing.
        allowWriteSettings(screen, Activity.RESULT_OK);
        assertTrue(started.isEmpty());
        grantStorage(screen);
        // Only after storage is granted does the held ringtone request reach a service, and
        // deliver files it in started.
        deliver();
        contextMenu(1, R.string.audio_context_menu_notification_sound);
        // With both permissions now held, the notification and alarm requests go out directly.
        contextMenu(0, R.string.audio_context_menu_alarm_sound);

        assertEquals(3, started.size());
        // One type per request, in the order the items were picked: ringtone, notification, alarm.
        int[] types = {1, 2, 4};
        String[] titles = {"Morning tone 7", "Evening tone 7", "Morning tone 7"};
        for (int i = 0; i < 3; i++) {
            assertSetsSound(started.get(i), titles[i], "Audio24001", types[i]);
        }
    }

    @Test
    public void sharesATrackAndWhatIsPlaying() {
        open();
        contextMenu(1, R.string.audio_context_menu_share);
        assertEquals("Listening to Evening tone 7", sharedText());
        optionsMenu(R.id.share);
        // With nothing playing, the share text names the app instead of a track.
        assertEquals("Listening to " + screen.getString(R.string.app_name), sharedText());
        row(0).performClick();
        deliver();
        optionsMenu(R.id.share);
        // After row 0 starts, the options share names the playing track.
        assertEquals("Listening to Morning tone 7", sharedText());
    }

    @Test
    public void refreshExpandsThroughTheManagerWithTheSpinnerAndStopStopsPlayback() {
        open(Expandable.class, null);
        // Lets the manager load the playlist before the menu is read.
        deliver();
        Menu menu = shadowOf(screen).getOptionsMenu();
        MenuItem refresh = menu.findItem(R.id.refresh);
        menu.performIdentifierAction(R.id.refresh, 0);
        // The refresh item's expanded action view is the spinner, which shows while the EXPAND
        // request is pending.
        assertTrue(refresh.isActionViewExpanded());
        // peek leaves the intent queued, so the next deliver still runs it.
        assertEquals(X + "Audio24001.PlaylistManager.action.EXPAND", shadowOf(app).peekNextStartedService().getAction());
        deliver();
        assertFalse(refresh.isActionViewExpanded());
        // Once the manager's expansion arrives, the spinner collapses and the adapter holds two
        // rows.
        assertEquals(2, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());

        row(1).performClick();
        deliver();
        assertTrue(service.get().isPlaying());
        optionsMenu(R.id.stop);
        // Stop resets the screen to the play button and the placeholder title.
        assertTrue(service.get().isStopped());
        assertTrue(shows(R.id.play));
        assertEquals("No track", text(R.id.track_title));
    }
}
