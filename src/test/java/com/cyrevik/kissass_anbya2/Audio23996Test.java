package com.cyrevik.kissass_anbya2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.media.MediaMetadataRetriever;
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
public class Audio23996Test {

    private static final String X = "com.cyrevik.kissass_anbya2.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> started = new ArrayList<>();
    private AudioService service;
    private ActivityController<? extends Audio23996> controller;
    private Audio23996 screen;

    /** The screen with one more track, a playlist file to expand: so its menu offers Refresh. */
    public static class ExpandableScreen extends Audio23996 {
        @Override
        public Resources getResources() {
            Resources res = super.getResources();
            Resources withPlaylist = new Resources(res.getClassLoader()) {
                @Override
                public String[] getStringArray(int id) {
                    List<String> array = new ArrayList<>(Arrays.asList(super.getStringArray(id)));
                    array.add(id == R.array.Audio23996_track_types ? "playlist" : "radio.m3u");
                    return array.toArray(new String[0]);
                }
            };
            withPlaylist.setImpl(res.getImpl());
            return withPlaylist;
        }
    }

    @Before
    public void bindTheServiceAndKnowTheTones() throws Exception {
        // The screen and the service each open an asset anew: a data source is known by its place in the package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
        for (String tone : new String[] {"tone1.wav", "tone2.wav"}) {
            ShadowMediaPlayer.addMediaInfo(toneSource(tone), new ShadowMediaPlayer.MediaInfo(3000, 100));
        }
        service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service.onBind(new Intent()));
    }

    @After
    public void forgetTheTones() {
        DataSource.reset();
    }

    private DataSource toneSource(String tone) throws Exception {
        try (AssetFileDescriptor afd = app.getAssets().openFd("Audio23996/" + tone)) {
            return DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        }
    }

    /** Taps the screen's row in the launcher and starts what it asks for. */
    private Audio23996 open() {
        Activity000 launcher = Robolectric.buildActivity(Activity000.class).setup().get();
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        list.performItemClick(null, 1, 1);
        controller = Robolectric.buildActivity(Audio23996.class, shadowOf(launcher).getNextStartedActivity()).setup().visible();
        screen = controller.get();
        ShadowLooper.idleMainLooper();
        return screen;
    }

    /** Hands the screen's commands to the bound service, as the system would, and keeps the other started services. */
    private void runService() {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (intent.getComponent().getClassName().equals(AudioService.class.getName())) {
                service.onStartCommand(intent, 0, 1);
            } else {
                started.add(intent);
            }
        }
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }

    private View row(int position) {
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(position);
    }

    private String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private String text(int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Long-presses the row and picks the labelled item of its context menu. */
    private void contextItem(int position, int label) {
        row(position).performLongClick();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (items.getItemAtPosition(i).toString().equals(screen.getString(label))) {
                items.performItemClick(null, i, i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no " + screen.getString(label));
    }

    /** Waits for the track-info lookup, then shows its result. */
    private Dialog trackInfo(int position) throws Exception {
        contextItem(position, R.string.audio_context_menu_track_info);
        if (screen.trackInfoTask != null) {
            screen.trackInfoTask.get(20, TimeUnit.SECONDS);
        }
        ShadowLooper.idleMainLooper();
        return ShadowDialog.getLatestDialog();
    }

    private SharedPreferences modes() {
        return app.getSharedPreferences(X + "AudioActivity", Context.MODE_PRIVATE);
    }

    private PorterDuffColorFilter tint(int colorRes) {
        return new PorterDuffColorFilter(app.getResources().getColor(colorRes), PorterDuff.Mode.SRC_IN);
    }

    /** Has the screen's playlist manager handle what the screen asked of it, on this thread. */
    private void runManager() {
        runService();
        for (Intent intent : started) {
            Robolectric.buildIntentService(Audio23996_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
        }
        started.clear();
        ShadowLooper.idleMainLooper();
    }

    /** Saves a playlist file of these tracks and has the screen's manager load it, as it does for the service. */
    private void managerLoads(String[] files, String[] titles, String[] types) throws Exception {
        new Playlist.PlaylistLoader(new Playlist.PlaylistExpander("Audio23996/playlist_234847_62321_23996", null)
                .expand(files, titles, titles, types).build()).save(app, "Audio23996_playlist.json");
        Intent load = Audio23996_PlaylistManager.createLoadIntent(app, "Audio23996_playlist.json");
        Robolectric.buildIntentService(Audio23996_PlaylistManager.class, load).create().get().onHandleIntent(load);
        ShadowLooper.idleMainLooper();
    }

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

        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2500, true);
        ShadowLooper.idleMainLooper();
        assertTrue(service.getPosition() >= 2500);
        assertEquals("0:02", text(R.id.time_current));
    }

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
        assertEquals(tint(R.color.icon_inactive), repeat.getColorFilter());

        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        assertEquals(tint(R.color.icon_inactive), shuffle.getColorFilter());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());

        controller.recreate();
        screen = controller.get();
        MenuItem single = shadowOf(screen).getOptionsMenu().findItem(R.id.repeat_mode_single);
        assertTrue(single.isChecked());
        assertTrue(shadowOf(screen).getOptionsMenu().findItem(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void trackInfoShowsAFilesTagsAndSurvivesARotation() throws Exception {
        DataSource tone = toneSource("tone1.wav");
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
            controller.recreate();
            screen = controller.get();
            // Robolectric keeps no managed dialogs over a recreate; the platform shows them again as here.
            assertTrue(screen.showingTrackInfo);
            screen.showDialog(2);
            dialog = ShadowDialog.getLatestDialog();
        }
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsStatusAndAnUnreadableTrackToastsAnError() throws Exception {
        try (LoopbackServer server = new LoopbackServer().serve("/7.html", "text/html",
                "<html><body>12,1,40,100,9,128,Now On Air</body></html>")) {
            open();
            managerLoads(new String[] {server.url("/live"), "gone.wav"}, new String[] {"Radio", "Gone"},
                    new String[] {"live", "asset"});
            assertEquals("Radio", text(row(0), R.id.row_title));

            View info = trackInfo(0).getWindow().getDecorView();
            assertEquals("Radio\n\nNow On Air", text(info, R.id.title_text));
            assertEquals("Stream is online\nListeners: 12 (9 unique)\nPeak listeners: 40\nMaximum listeners: 100\n"
                    + "Bitrate: 128 kbps", text(info, R.id.shoutcast_text));
            ShadowDialog.getLatestDialog().dismiss();

            trackInfo(1);
            assertEquals(null, shadowOf(screen).getDialogById(3));
            assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        }
    }

    private void writeSettings(int mode) {
        ((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), mode);
    }

    @Test
    public void ringtoneNotificationAndAlarmGoToTheServiceThroughBothPermissionSteps() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        writeSettings(AppOpsManager.MODE_ERRORED);
        open();
        contextItem(1, R.string.audio_context_menu_ringtone);
        android.support.v7.app.AlertDialog ask = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(Dialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        String[] storage = shadowOf(screen).getLastRequestedPermission().requestedPermissions;
        assertEquals(Arrays.asList(android.Manifest.permission.WRITE_EXTERNAL_STORAGE), Arrays.asList(storage));
        shadowOf(app).grantPermissions(storage);
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode, storage,
                new int[] {PackageManager.PERMISSION_GRANTED});
        contextItem(1, R.string.audio_context_menu_notification_sound);
        contextItem(1, R.string.audio_context_menu_alarm_sound);
        runService();
        assertEquals(3, started.size());
        int[] types = {1, 2, 4};
        for (int i = 0; i < 3; i++) {
            Intent intent = started.get(i);
            assertEquals(SetRingtoneService.class.getName(), intent.getComponent().getClassName());
            assertEquals("Evening tone 2", ((AudioItem) intent.getParcelableExtra(X + "SetRingtoneService.AUDIO_ITEM")).title);
            assertEquals("Audio23996", intent.getStringExtra(X + "SetRingtoneService.AUDIO_FOLDER"));
            assertEquals(types[i], intent.getIntExtra(X + "SetRingtoneService.RINGTONE_TYPE", 0));
        }
    }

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

    @Test
    public void anOfflineStreamsStatusIsShownOnceAndNotAskedForAgain() throws Exception {
        try (LoopbackServer server = new LoopbackServer().serve("/7.html", "text/html", "<html><body>0,0,40,100,9,128,</body></html>")) {
            open();
            managerLoads(new String[] {server.url("/live")}, new String[] {"Radio"}, new String[] {"live"});
            View info = trackInfo(0).getWindow().getDecorView();
            assertTrue(text(info, R.id.shoutcast_text).startsWith("Stream is offline\nListeners: 0 (9 unique)\nPeak listeners: 40"));
            contextItem(0, R.string.audio_context_menu_track_info);
            assertEquals(null, screen.trackInfoTask);
            info = ShadowDialog.getLatestDialog().getWindow().getDecorView();
            assertEquals("Radio", text(info, R.id.title_text));
            assertFalse(info.findViewById(R.id.shoutcast_text).isShown());
        }
    }

    @Test
    public void noSoundIsSetWhenSettingsAreRefusedWithoutStorageOrForALiveStream() throws Exception {
        writeSettings(AppOpsManager.MODE_ERRORED);
        open();
        contextItem(0, R.string.audio_context_menu_ringtone);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_NEGATIVE).performClick();
        assertEquals(null, shadowOf(screen).getNextStartedActivity());

        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        contextItem(0, R.string.audio_context_menu_alarm_sound);
        assertEquals("No storage to save the alarm sound", ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        try (LoopbackServer server = new LoopbackServer()) {
            managerLoads(new String[] {server.url("/live")}, new String[] {"Radio"}, new String[] {"live"});
        }
        contextItem(0, R.string.audio_context_menu_notification_sound);
        assertEquals("A live stream can't be set as notification sound", ShadowToast.getTextOfLatestToast());
        runService();
        for (Intent intent : started) {
            assertFalse(intent.getComponent().getClassName().equals(SetRingtoneService.class.getName()));
        }
    }
}
