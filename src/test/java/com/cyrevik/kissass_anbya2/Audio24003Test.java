package com.cyrevik.kissass_anbya2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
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
@Config(shadows = Audio24000Test.ManagedDialogs.class)
public class Audio24003Test {

    private static final String X = "com.cyrevik.kissass_anbya2.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> started = new ArrayList<>();
    private AudioService service;
    private ActivityController<? extends Audio24003> controller;
    private Audio24003 screen;

    static String m3uUrl;

    /** The screen's arrays with one more track: the m3u playlist at {@link #m3uUrl}. */
    static Resources withM3u(Resources res) {
        return new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
            @Override
            public String[] getStringArray(int id) {
                String[] array = super.getStringArray(id);
                String extra = id == R.array.Audio24003_track_files ? m3uUrl
                        : id == R.array.Audio24003_track_types ? "playlist"
                        : id == R.array.Audio24003_track_titles || id == R.array.Audio24003_track_descriptions ? "Radio" : null;
                if (extra == null) {
                    return array;
                }
                array = Arrays.copyOf(array, array.length + 1);
                array[array.length - 1] = extra;
                return array;
            }
        };
    }

    /** The screen whose list holds a remote playlist, so it goes through its manager. */
    public static class M3uScreen extends Audio24003 {
        @Override
        public Resources getResources() {
            return withM3u(super.getResources());
        }
    }

    /** Its manager, reading the same arrays. */
    public static class M3uManager extends Audio24003_PlaylistManager {
        @Override
        public Resources getResources() {
            return withM3u(super.getResources());
        }
    }

    @Before
    public void bindTheServiceAndKnowTheTones() throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
        ShadowMediaPlayer.addMediaInfo(tone("tone1.wav"), new ShadowMediaPlayer.MediaInfo(3000, 100));
        ShadowMediaPlayer.addMediaInfo(tone("tone2.wav"), new ShadowMediaPlayer.MediaInfo(3000, 100));
        service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service.onBind(new Intent()));
    }

    @After
    public void forgetTheTones() {
        DataSource.reset();
        m3uUrl = null;
    }

    private DataSource tone(String name) throws Exception {
        AssetFileDescriptor afd = app.getAssets().openFd("Audio24003/" + name);
        return DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
    }

    /** Taps the ninth row of the launcher and starts the screen it asks for. */
    private void open() {
        Activity000 launcher = Robolectric.buildActivity(Activity000.class).setup().get();
        ListView rows = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        rows.performItemClick(null, 8, 8);
        controller = Robolectric.buildActivity(Audio24003.class, shadowOf(launcher).getNextStartedActivity()).setup().visible();
        screen = controller.get();
        ShadowLooper.idleMainLooper();
    }

    /** Runs what the screen started: AudioService commands on the bound service, manager requests in M3uManager. */
    private void runServices() {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                service.onStartCommand(intent, 0, 1);
            } else if (name.equals(Audio24003_PlaylistManager.class.getName())) {
                Robolectric.buildService(M3uManager.class, intent).create().get().onHandleIntent(intent);
            } else {
                started.add(intent);
            }
            ShadowLooper.idleMainLooper();
        }
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }

    private View row(int position) {
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(position);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private String text(int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    private boolean visible(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Long-presses a row and taps the context menu entry with this label. */
    private void menu(int position, int label) {
        row(position).performLongClick();
        ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < entries.getCount(); i++) {
            if (screen.getString(label).equals(entries.getItemAtPosition(i).toString())) {
                entries.performItemClick(null, i, i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no entry " + screen.getString(label));
    }

    /** Track info of a row: waits for its lookup, then gives the dialog's view. */
    private View trackInfo(int position) throws Exception {
        menu(position, R.string.audio_context_menu_track_info);
        if (screen.trackInfoTask != null) {
            screen.trackInfoTask.get(20, TimeUnit.SECONDS);
        }
        ShadowLooper.idleMainLooper();
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    private String pref(String key) {
        return app.getSharedPreferences(X + "AudioActivity", Context.MODE_PRIVATE).getString(key, null);
    }

    private PorterDuffColorFilter tint(int colorRes) {
        return new PorterDuffColorFilter(app.getResources().getColor(colorRes), PorterDuff.Mode.SRC_IN);
    }

    /** Has the screen's manager load a saved playlist of these tracks, as it does when the service asks for it. */
    private void managerLoads(String[] files, String[] titles, String[] descriptions, String type) throws Exception {
        String[] types = new String[files.length];
        Arrays.fill(types, type);
        new Playlist.PlaylistLoader(new Playlist.PlaylistExpander("Audio24003/playlist_234847_62321_24003", null)
                .expand(files, titles, descriptions, types).build()).save(app, "Audio24003_playlist.json");
        Intent load = Audio24003_PlaylistManager.createLoadIntent(app, "Audio24003_playlist.json");
        Robolectric.buildIntentService(Audio24003_PlaylistManager.class, load).create().get().onHandleIntent(load);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void opensWithItsTitleItsTracksAndNoTrack() {
        open();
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
        row(1).performClick();
        runServices();
        assertTrue(service.isPlaying());
        assertEquals("Evening tone 9", text(R.id.track_title));
        assertEquals("0:03", text(R.id.time_total));
        assertTrue(visible(R.id.pause));
        assertFalse(visible(R.id.play));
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
        screen.findViewById(R.id.prev).performClick();
        runServices();
        assertEquals("Morning tone 9", text(R.id.track_title));
        screen.findViewById(R.id.next).performClick();
        runServices();
        assertEquals("Evening tone 9", service.getCurrentItem().title);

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
        shuffle.performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(tint(R.color.icon_active), shuffle.getColorFilter());
        assertEquals(Playlist.PlaylistMode.SHUFFLE, service.getPlaylistMode());
        assertEquals("SHUFFLE", pref("PLAYLIST_MODE"));
        shuffle.performClick();
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals(tint(R.color.icon_inactive), shuffle.getColorFilter());

        String[] toasts = {"Repeating the current song", "Repeating all songs", "Repeat is off"};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        int[] icons = {R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp, R.drawable.ic_repeat_black_24dp};
        for (int i = 0; i < 3; i++) {
            repeat.performClick();
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(icons[i], shadowOf(repeat.getDrawable()).getCreatedFromResId());
            assertEquals(modes[i], service.getRepeatMode());
            assertEquals(modes[i].name(), pref("REPEAT_MODE"));
        }

        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(tint(R.color.icon_active), shuffle.getColorFilter());
        assertEquals(tint(R.color.icon_active), repeat.getColorFilter());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        controller.recreate();
        screen = controller.get();
        assertTrue(shadowOf(screen).getOptionsMenu().findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(shadowOf(screen).getOptionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
    }

    @Test
    public void trackInfoShowsAFilesTagsAndSurvivesARotation() throws Exception {
        DataSource source = tone("tone2.wav");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2003");
        open();
        View info = trackInfo(1);
        Dialog dialog = ShadowDialog.getLatestDialog();
        for (int turn = 0; turn < 2; turn++) {
            assertTrue(dialog.isShowing());
            assertEquals("Evening tone 9", text(info, R.id.title_text));
            assertEquals("The Band", text(info, R.id.artist_text));
            assertEquals("Tones", text(info, R.id.album_text));
            assertEquals("2003", text(info, R.id.year_text));
            assertEquals("A short evening tone", text(info, R.id.description_text));
            assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
            controller.recreate();
            screen = controller.get();
            ShadowLooper.idleMainLooper();
            assertNotSame(dialog, dialog = ShadowDialog.getLatestDialog());
            info = dialog.getWindow().getDecorView();
        }
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsStatusAndABadStatusPageIsNotAskedAgain() throws Exception {
        try (LoopbackServer radio = new LoopbackServer().serve("/7.html", "text/html",
                "<html><body>12,1,40,100,9,128,Now On Air</body></html>");
                LoopbackServer web = new LoopbackServer().serve("/7.html", "text/html", "<html><body>Welcome</body></html>")) {
            open();
            managerLoads(new String[] {radio.url("/live"), web.url("/live")}, new String[] {"Radio", "Web"},
                    new String[] {"On air", "A web page"}, "live");
            assertEquals("Radio", text(row(0), R.id.row_title));

            View info = trackInfo(0);
            assertEquals("Radio\n\nNow On Air", text(info, R.id.title_text));
            assertEquals("Stream is online\nListeners: 12 (9 unique)\nPeak listeners: 40\nMaximum listeners: 100\n"
                    + "Bitrate: 128 kbps", text(info, R.id.shoutcast_text));
            assertEquals("On air", text(info, R.id.description_text));
            ShadowDialog.getLatestDialog().dismiss();

            info = trackInfo(1);
            assertEquals("Web", text(info, R.id.title_text));
            assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
            assertEquals(web.url("/live"), screen.lastBadHtml);
            ShadowDialog.getLatestDialog().dismiss();
            menu(1, R.string.audio_context_menu_track_info);
            assertNull(screen.trackInfoTask);
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
        }
    }

    @Test
    public void theProgressDialogBackWithoutItsTrackClosesWithTheErrorToast() {
        open();
        row(0).performLongClick();
        ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        entries.performItemClick(null, 0, 0);
        Bundle state = new Bundle();
        controller.saveInstanceState(state);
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
        managerLoads(new String[] {"lost.wav"}, new String[] {"Lost tone"}, new String[] {"Not in the package"}, "asset");
        View info = trackInfo(0);
        assertEquals("Lost tone", text(info, R.id.title_text));
        assertEquals("Not in the package", text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        assertNull(screen.pendingTrackInfoItem);
    }

    @Test
    public void ringtoneNotificationAndAlarmGoToTheServiceThroughBothPermissionSteps() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        open();
        menu(0, R.string.audio_context_menu_ringtone);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        String[] asked = shadowOf(screen).getLastRequestedPermission().requestedPermissions;
        assertEquals(Arrays.asList(android.Manifest.permission.WRITE_EXTERNAL_STORAGE), Arrays.asList(asked));
        shadowOf(app).grantPermissions(asked);
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode, asked,
                new int[] {PackageManager.PERMISSION_GRANTED});
        menu(0, R.string.audio_context_menu_notification_sound);
        menu(0, R.string.audio_context_menu_alarm_sound);
        runServices();
        assertEquals(3, started.size());
        for (int i = 0; i < 3; i++) {
            Intent intent = started.get(i);
            assertEquals(SetRingtoneService.class.getName(), intent.getComponent().getClassName());
            assertEquals("Morning tone 9", ((AudioItem) intent.getParcelableExtra(X + "SetRingtoneService.AUDIO_ITEM")).title);
            assertEquals("Audio24003", intent.getStringExtra(X + "SetRingtoneService.AUDIO_FOLDER"));
            assertEquals(new int[] {1, 2, 4}[i], intent.getIntExtra(X + "SetRingtoneService.RINGTONE_TYPE", 0));
        }
    }

    @Test
    public void sharesATrackAndWhatIsPlaying() {
        open();
        menu(0, R.string.audio_context_menu_share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Morning tone 9", share.getStringExtra(Intent.EXTRA_TEXT));
        row(1).performClick();
        runServices();
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Evening tone 9", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshExpandsTheListAgainThroughItsManagerWithTheSpinnerAndStopStopsPlayback() throws Exception {
        try (LoopbackServer server = new LoopbackServer()) {
            server.serve("/radio.m3u", "audio/x-mpegurl", "#EXTM3U\n#EXTINF:-1,Live\n" + server.url("/live") + "\n");
            m3uUrl = server.url("/radio.m3u");
            controller = Robolectric.buildActivity(M3uScreen.class).setup().visible();
            screen = controller.get();
            runServices();
            MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
            assertFalse(refresh.isActionViewExpanded());
            assertEquals("Live", text(row(2), R.id.row_title));

            server.serve("/radio2.m3u", "audio/x-mpegurl", "#EXTM3U\n#EXTINF:-1,Live again\n" + server.url("/live") + "\n");
            m3uUrl = server.url("/radio2.m3u");
            shadowOf(screen).clickMenuItem(R.id.refresh);
            assertEquals(X + "Audio24003.PlaylistManager.action.EXPAND", shadowOf(app).peekNextStartedService().getAction());
            assertTrue(refresh.isActionViewExpanded());
            runServices();
            assertFalse(refresh.isActionViewExpanded());
            assertEquals("Live again", text(row(2), R.id.row_title));

            row(0).performClick();
            runServices();
            assertTrue(service.isPlaying());
            shadowOf(screen).clickMenuItem(R.id.stop);
            runServices();
            assertTrue(service.isStopped());
            assertTrue(visible(R.id.play));
            assertEquals("0:00", text(R.id.time_current));
        }
    }
}
