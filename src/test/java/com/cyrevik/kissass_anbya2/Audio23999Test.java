/*
 * Exercises Audio23999 opened as the launcher opens it, with a real AudioService bound and the
 * screen's started commands handed to it by runServices, which also lets it play for a given time.
 * Track info is a background lookup whose resulting dialog afterLookup returns, and tests dismiss
 * it before asking again. Saved playlist files, written by savePlaylist and loaded by running the
 * manager's load intent, give the screen live-stream and missing-file tracks served by
 * LoopbackServer. Modes are read back from the preferences modes() returns, sound choices from the
 * SetRingtoneService intents the screen started; DataSource registrations are reset after each
 * test.
 */
package com.cyrevik.kissass_anbya2;

import static com.cyrevik.kissass_anbya2.ScreenTestSupport.afterLookup;
import static com.cyrevik.kissass_anbya2.ScreenTestSupport.allowWriteSettings;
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
import static com.cyrevik.kissass_anbya2.ScreenTestSupport.withPlaylist;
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
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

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

/** Audio23999 opened from the launcher and used through its rows, buttons and menus. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ScreenTestSupport.ManagedDialogs.class)
public class Audio23999Test {

    /**
     * Name of the saved list file; createLoadIntent is given it so the manager loads what
     * savePlaylist wrote.
     */
    private static final String FILE = "Audio23999_playlist.json";

    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService service;

    @Before
    public void bindTheRealService() {
        keyAssetsByOffset();
        // Every test drives this one service instance through runServices.
        service = bindAudioService().get();
    }

    @After
    public void resetDataSources() {
        // Clears registered data sources so tags and durations from one test are not seen by the
        // next.
        DataSource.reset();
    }

    /** Taps the screen's row in the launcher and starts the screen with the intent the launcher sent. */
    private ActivityController<Audio23999> launch() {
        // Index 4 of the launcher leads to this screen.
        return openScreen(Audio23999.class, fromLauncher(4, Audio23999.class));
    }

    private Audio23999 open() {
        return launch().get();
    }

    private static String text(View root, int id) {
        // Unlike a visibility check, this returns the text even of a hidden view; tests check
        // visibility separately.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Long-presses the track's row and picks the context menu item with that label. */
    private static void contextMenu(Audio23999 screen, int track, int label) {
        // getChildAt counts attached children, which matches the track position while the list is
        // unscrolled; idling runs what the chosen item posted.
        pick(((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(track), label);
        ShadowLooper.idleMainLooper();
    }

    /** Waits for the track-info lookup the screen started, and returns the dialog it then shows. */
    private static View trackInfo(Audio23999 screen, int track) throws Exception {
        contextMenu(screen, track, R.string.audio_context_menu_track_info);
        Dialog dialog = afterLookup(screen.metadataTask);
        // A failed lookup shows no dialog, only an error toast, so null is returned then.
        return dialog.isShowing() ? dialog.findViewById(R.id.scrollview) : null;
    }

    /** Closes the track info dialog; the next showDialog prepares it again, as Android's does. */
    private static void closeTrackInfo() {
        ShadowDialog.getLatestDialog().dismiss();
    }

    /** Hands the service the commands the screen started, and lets it play for the given time. */
    private void runService(long millis) {
        // A time of 0 only delivers the pending commands; a longer one lets the track advance.
        runServices(service, null, null, millis);
    }

    private Audio23999 openAndPlayFirstTrack() throws Exception {
        for (String tone : new String[] {"tone1.wav", "tone2.wav"}) {
            // Both tones last 10000 ms, so the total reads "0:10" and the seek bar's maximum is
            // 10000.
            ShadowMediaPlayer.addMediaInfo(asset("Audio23999/" + tone), new ShadowMediaPlayer.MediaInfo(10000, 0));
        }
        Audio23999 screen = open();
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(0).performClick();
        // Playing for 2500 ms puts the position past 2000, shown as "0:02".
        runService(2500);
        return screen;
    }

    @Test
    public void opensWithItsTitleItsTracksAndNoTrack() {
        Audio23999 screen = open();
        assertEquals("Playlist 5", screen.getSupportActionBar().getTitle().toString());
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Evening tone 5", text(list.getChildAt(1), R.id.row_title));
        assertEquals("No track", text(screen.getWindow().getDecorView(), R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // The seek bar stays disabled until a track is loaded.
        assertFalse(screen.findViewById(R.id.seekbar).isEnabled());
    }

    @Test
    public void shuffleAndRepeatFromTheButtonsAndTheMenuAreShownToastedAndKept() {
        Audio23999 screen = open();
        ImageButton shuffle = (ImageButton) screen.findViewById(R.id.indicator_shuffle);
        ImageButton play = (ImageButton) screen.findViewById(R.id.play);
        shuffle.performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        // Shuffle on takes the same tint as the play button, compared against the live button
        // rather than a built filter.
        assertEquals(play.getColorFilter(), shuffle.getColorFilter());
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp,
                shadowOf(((ImageButton) screen.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());

        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        // The menu writes both modes to the preferences; PLAYLIST_MODE still holds the shuffle the
        // button set.
        SharedPreferences prefs = modes();
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));

        Audio23999 again = open();
        assertEquals(play.getColorFilter(), ((ImageButton) again.findViewById(R.id.indicator_shuffle)).getColorFilter());
        shadowOf(again).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
        assertFalse(play.getColorFilter().equals(((ImageButton) again.findViewById(R.id.indicator_shuffle)).getColorFilter()));
        // Neither menu click toasts, so the latest toast is still the repeat button's.
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoOfAFileShowsItsTagsAndSurvivesARotation() throws Exception {
        DataSource tone = asset("Audio23999/tone2.wav");
        ShadowMediaMetadataRetriever.addMetadata(tone, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(tone, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(tone, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        ActivityController<Audio23999> controller = launch();
        View info = trackInfo(controller.get(), 1);
        assertEquals("Evening tone 5", text(info, R.id.title_text));
        assertEquals("Artist", text(info, R.id.artist_text));
        assertEquals("Album", text(info, R.id.album_text));
        assertEquals("1999", text(info, R.id.year_text));
        assertEquals("A short evening tone", text(info, R.id.description_text));
        // A file has no server status, so that field is hidden.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());

        // Activity restores the dialog on the new screen, as its own.
        Dialog shown = ShadowDialog.getLatestDialog();
        Dialog dialog = rotate(controller);
        assertNotSame(shown, dialog);
        // The rotated screen holds the new dialog as its managed dialog with id 2.
        assertSame(dialog, shadowOf(controller.get()).getDialogById(2));
        assertTrue(dialog.isShowing());
        assertEquals("Album", text(dialog.findViewById(R.id.scrollview), R.id.album_text));
    }

    /** Saves the playlist file the manager loads: the given tracks, as its expander builds them. */
    private void savePlaylist(String[] files, String[] types) throws Exception {
        // Titles are numbered by position, so three files give "Track 0", "Track 1" and "Track 2";
        // the same array is passed twice.
        String[] titles = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            titles[i] = "Track " + i;
        }
        ScreenTestSupport.savePlaylist(23999, files, titles, titles, types);
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsStatusAndAnUnreadableTrackTheErrorToast() throws Exception {
        // One server answers with a status line, the other with a page that has none.
        try (LoopbackServer radio = new LoopbackServer().serve("/7.html", "text/html",
                "<html><body>12,1,40,100,9,128,Band - Song</body></html>");
                LoopbackServer broken = new LoopbackServer().serve("/7.html", "text/html", "<html>It works!</html>")) {
            // The third entry is a missing asset, used for the failing lookup.
            savePlaylist(new String[] {radio.url("/live"), broken.url("/live"), "missing.wav"},
                    new String[] {"live", "live", "asset"});
            Audio23999 screen = open();
            // Running the load intent directly fills the list from the saved file.
            ScreenTestSupport.runManager(Audio23999_PlaylistManager.class, Audio23999_PlaylistManager.createLoadIntent(app, FILE));
            assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());

            View info = trackInfo(screen, 0);
            assertEquals("Track 0\n\nBand - Song", text(info, R.id.title_text));
            assertEquals("Stream is online\nListeners: 12 (9 unique)\nPeak listeners: 40\nMaximum listeners: 100\nBitrate: 128 kbps",
                    text(info, R.id.shoutcast_text));
            closeTrackInfo();

            // An unusable status page shows the title alone, and is not asked for again.
            info = trackInfo(screen, 1);
            assertEquals("Track 1", text(info, R.id.title_text));
            assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
            closeTrackInfo();
            // With the server closed, the second ask starts no lookup and still shows the title
            // alone, so the earlier result was kept.
            broken.close();
            contextMenu(screen, 1, R.string.audio_context_menu_track_info);
            assertNull(screen.metadataTask);
            assertEquals("Track 1", text(ShadowDialog.getLatestDialog().findViewById(R.id.scrollview), R.id.title_text));
            closeTrackInfo();

            // The missing file gives no dialog and the error toast.
            assertNull(trackInfo(screen, 2));
            assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        }
    }

    /** The sound type of the SetRingtoneService start the screen sent for the track, -1 for none. */
    private int soundSet(String title) {
        // Stays -1 when no SetRingtoneService start is found.
        int type = -1;
        // Drains every started service and keeps the type from the last SetRingtoneService intent;
        // other services are skipped.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (SetRingtoneService.class.getName().equals(i.getComponent().getClassName())) {
                String key = "com.cyrevik.kissass_anbya2.SetRingtoneService.";
                AudioItem item = i.getParcelableExtra(key + "AUDIO_ITEM");
                // A null title is only met when no such intent was started, since an item's title
                // is compared to it.
                assertEquals(title, item.title);
                assertEquals("Audio23999", i.getStringExtra(key + "AUDIO_FOLDER"));
                type = i.getIntExtra(key + "RINGTONE_TYPE", -1);
            }
        }
        return type;
    }

    @Test
    public void ringtoneNotificationAndAlarmGoThroughThePermissionStepsToSetRingtoneService() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        writeSettings(AppOpsManager.MODE_ERRORED);
        Audio23999 screen = open();
        contextMenu(screen, 0, R.string.audio_context_menu_ringtone);
        allowWriteSettings(screen, Activity.RESULT_OK);
        // Allowing write settings alone sets nothing; storage must be granted too.
        assertEquals(-1, soundSet(null));

        grantStorage(screen);
        assertEquals(RingtoneManager.TYPE_RINGTONE, soundSet("Morning tone 5"));

        // Later picks need no further permission step.
        contextMenu(screen, 1, R.string.audio_context_menu_notification_sound);
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, soundSet("Evening tone 5"));
        contextMenu(screen, 1, R.string.audio_context_menu_alarm_sound);
        assertEquals(RingtoneManager.TYPE_ALARM, soundSet("Evening tone 5"));
    }

    @Test
    public void aLiveStreamIsSharedWithItsUrlAndIsRefusedAsASound() throws Exception {
        // Storage is already granted, so the refusal below comes from the track being live.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        try (LoopbackServer radio = new LoopbackServer()) {
            savePlaylist(new String[] {radio.url("/live")}, new String[] {"live"});
            Audio23999 screen = open();
            ScreenTestSupport.runManager(Audio23999_PlaylistManager.class, Audio23999_PlaylistManager.createLoadIntent(app, FILE));
            contextMenu(screen, 0, R.string.audio_context_menu_share);
            // A live track's share text ends with its stream URL.
            assertEquals("Listening to Track 0 " + radio.url("/live"),
                    shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
            contextMenu(screen, 0, R.string.audio_context_menu_alarm_sound);
            assertEquals(-1, soundSet(null));
            assertEquals("A live stream can't be set as alarm sound", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void aTappedTrackPlaysAndTheControlsActOnTheService() throws Exception {
        Audio23999 screen = openAndPlayFirstTrack();
        View root = screen.getWindow().getDecorView();
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertEquals(AudioService.PlayerState.Playing, service.getState());
        assertEquals("Morning tone 5", text(root, R.id.track_title));
        assertEquals("0:10", text(root, R.id.time_total));
        assertEquals("0:02", text(root, R.id.time_current));
        assertEquals(10000, seekBar.getMax());
        // At least 2000 because the player may have moved slightly past it during the 2500 ms run.
        assertTrue(seekBar.getProgress() >= 2000);
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        StartApp.screenshot(root, "target/Audio23999.png");

        screen.findViewById(R.id.pause).performClick();
        // Each click only starts a command; runService(0) delivers it without advancing playback.
        runService(0);
        assertEquals(AudioService.PlayerState.Paused, service.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        screen.findViewById(R.id.play).performClick();
        runService(0);
        assertEquals(AudioService.PlayerState.Playing, service.getState());

        screen.findViewById(R.id.next).performClick();
        // A second of playback after next or prev lets the new track load before its title is
        // checked.
        runService(1000);
        assertEquals("Evening tone 5", service.getCurrentItem().title);
        assertEquals("Evening tone 5", text(root, R.id.track_title));
        screen.findViewById(R.id.prev).performClick();
        runService(1000);
        assertEquals("Morning tone 5", text(root, R.id.track_title));

        // Calling the listener with fromUser true acts as a drag to 7000 ms, shown as "0:07".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 7000, true);
        ShadowLooper.idleMainLooper();
        assertEquals(7000, service.getPosition());
        assertEquals("0:07", text(root, R.id.time_current));
    }

    @Test
    public void shareATrackFromItsMenuAndWhatIsPlayingFromTheOptionsMenu() throws Exception {
        Audio23999 screen = openAndPlayFirstTrack();
        // The context menu shares row 1 even while row 0 plays; the options menu shares what is
        // playing.
        contextMenu(screen, 1, R.string.audio_context_menu_share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Evening tone 5", share.getStringExtra(Intent.EXTRA_TEXT));
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Morning tone 5", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void stopFromTheOptionsMenuStopsPlayback() throws Exception {
        Audio23999 screen = openAndPlayFirstTrack();
        // Stop resets the controls to "No track" and the play button once delivered.
        shadowOf(screen).clickMenuItem(R.id.stop);
        runService(0);
        assertEquals(AudioService.PlayerState.Stopped, service.getState());
        assertEquals("No track", text(screen.getWindow().getDecorView(), R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    /** The screen as built with one more track, a playlist, so that its list is expanded by the manager. */
    public static class ExpandableScreen extends Audio23999 {
        @Override
        public Resources getResources() {
            return withPlaylist(super.getResources(), Audio23999.class);
        }
    }

    /** Has the manager handle the intent the screen started last with that action, if it started one. */
    private boolean runManager(String action) {
        // Drains every started service and keeps the last one whose action ends with the given
        // name; others are dropped.
        Intent found = null;
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            // Matching on the suffix spares the manager's full action prefix.
            if (i.getAction() != null && i.getAction().endsWith(".PlaylistManager.action." + action)) {
                found = i;
            }
        }
        if (found != null) {
            ScreenTestSupport.runManager(Audio23999_PlaylistManager.class, found);
        }
        return found != null;
    }

    @Test
    public void refreshExpandsTheListAgainThroughTheManagerWithTheSpinnerWhileItRuns() {
        // Built directly instead of through the launcher; its manager must load before it expands.
        ExpandableScreen screen = Robolectric.buildActivity(ExpandableScreen.class).setup().get();
        ShadowLooper.idleMainLooper();
        assertTrue(runManager("LOAD"));
        // Read after the load so the options menu exists; the spinner stays expanded only while
        // the following expand is pending.
        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        assertTrue(runManager("EXPAND"));

        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        assertTrue(runManager("EXPAND"));
        assertFalse(refresh.isActionViewExpanded());
        // After the refresh the expanded list holds two rows.
        assertEquals(2, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
    }
}
