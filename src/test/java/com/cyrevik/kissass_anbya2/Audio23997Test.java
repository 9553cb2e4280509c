package com.cyrevik.kissass_anbya2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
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

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Audio23997Test {

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<AudioService> player;
    private AudioService service;
    private ActivityController<Audio23997> controller;

    @Before
    public void bindTheRealService() {
        Intent start = new Intent("com.cyrevik.kissass_anbya2.audio.action.START", null, app, AudioService.class);
        player = Robolectric.buildService(AudioService.class, start).create();
        service = player.get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service.onBind(start));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
    }

    /** Hands the service the commands the screen started, as the system would. */
    private void deliverCommands(Audio23997 screen) {
        for (Intent command; (command = nextStarted(screen, AudioService.class)) != null; ) {
            player.withIntent(command).startCommand(0, 1);
        }
        ShadowLooper.idleMainLooper();
    }

    /** Opens the screen from the launcher's third row. */
    private Audio23997 open() {
        Activity000 launcher = Robolectric.buildActivity(Activity000.class).setup().get();
        ListView screens = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        screens.performItemClick(null, 2, 2);
        controller = Robolectric.buildActivity(Audio23997.class, shadowOf(launcher).getNextStartedActivity())
                .setup().visible();
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    private static View row(Audio23997 screen, int position) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.getLayoutManager().findViewByPosition(position);
    }

    private static String text(View parent, int id) {
        TextView view = parent.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /** Long-presses a row and picks the context menu's item with this title. */
    private static void contextMenu(Audio23997 screen, int position, int title) {
        row(screen, position).performLongClick();
        ShadowLooper.idleMainLooper();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (items.getAdapter().getItem(i).toString().equals(screen.getString(title))) {
                items.performItemClick(null, i, i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no menu item " + screen.getString(title));
    }

    /** Lets the track-info lookup finish and returns the info dialog's view. */
    private static View trackInfo(Audio23997 screen) throws Exception {
        ShadowLooper.idleMainLooper();
        if (screen.runningTask != null) {
            screen.runningTask.get(20, TimeUnit.SECONDS);
            ShadowLooper.idleMainLooper();
        }
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog.findViewById(R.id.scrollview);
    }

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

    @Test
    public void playsATrackTappedAndActsOnTheControls() throws Exception {
        Audio23997 screen = open();
        View controls = screen.findViewById(R.id.music_controls);
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        row(screen, 0).performClick();
        deliverCommands(screen);
        assertTrue(service.isPlaying());
        assertEquals("Morning tone 3", text(controls, R.id.track_title));
        assertEquals("0:05", text(controls, R.id.time_total));
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals("0:02", text(controls, R.id.time_current));
        assertEquals(2000, seekBar.getProgress());
        StartApp.screenshot(screen.getWindow().getDecorView(), "target/Audio23997.png");

        tap(screen, R.id.pause);
        deliverCommands(screen);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        tap(screen, R.id.play);
        deliverCommands(screen);
        assertTrue(service.isPlaying());
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 4000, true);
        ShadowLooper.idleMainLooper();
        assertEquals(4000, service.getPosition());
        assertEquals("0:04", text(controls, R.id.time_current));

        tap(screen, R.id.next);
        deliverCommands(screen);
        assertEquals("Evening tone 3", text(controls, R.id.track_title));
        tap(screen, R.id.prev);
        deliverCommands(screen);
        assertEquals("Morning tone 3", text(controls, R.id.track_title));
        assertTrue(service.isPlaying());
    }

    @Test
    public void showsAnAssetsTagsAndKeepsTheDialogOnRotation() throws Exception {
        // The screen opens its own descriptor of the asset: key the stand-in retriever by offset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
        DataSource source;
        try (AssetFileDescriptor afd = app.getAssets().openFd("Audio23997/tone2.wav")) {
            source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        }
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

        controller.recreate();
        info = trackInfo(controller.get());
        assertEquals("Artist", text(info, R.id.artist_text));
        assertEquals("A short evening tone", text(info, R.id.description_text));
    }

    /** Hands the open screen a playlist of one live stream the way its manager does: a file it loads. */
    private void loadLiveStream(String url) throws Exception {
        Playlist live = new Playlist.PlaylistExpander("Audio23997/playlist_234847_62321_23997", null)
                .expand(new String[] {url}, new String[] {"Radio"}, new String[] {"A live stream"},
                        new String[] {"live"}).build();
        new Playlist.PlaylistLoader(live).save(app, "Audio23997_playlist.json");
        Robolectric.buildIntentService(Audio23997_PlaylistManager.class,
                Audio23997_PlaylistManager.newLoadIntent(app, "Audio23997_playlist.json")).create().handleIntent();
        ShadowLooper.idleMainLooper();
    }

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
            assertNull(screen.runningTask);
            assertEquals("Radio", text(trackInfo(screen), R.id.title_text));

            screen.showDialog(3);
            ShadowLooper.idleMainLooper();
            assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        }
    }

    private static void tap(Audio23997 screen, int id) {
        screen.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static void menu(Audio23997 screen, int id) {
        shadowOf(screen).getOptionsMenu().performIdentifierAction(id, 0);
        ShadowLooper.idleMainLooper();
    }

    private String saved(String key) {
        return app.getSharedPreferences("com.cyrevik.kissass_anbya2.AudioActivity", 0).getString(key, null);
    }

    private static boolean tinted(Audio23997 screen, int id, int color) {
        return new PorterDuffColorFilter(screen.getResources().getColor(color), PorterDuff.Mode.SRC_IN)
                .equals(((ImageView) screen.findViewById(id)).getColorFilter());
    }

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
        screen.onPrepareOptionsMenu(shadowOf(screen).getOptionsMenu());
        assertTrue(shadowOf(screen).getOptionsMenu().findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(shadowOf(screen).getOptionsMenu().findItem(R.id.shuffle_mode_off).isChecked());
    }

    /** The next service the screen started of this class, null if none. */
    private static Intent nextStarted(Audio23997 screen, Class<?> service) {
        for (Intent started; (started = shadowOf(screen).getNextStartedService()) != null; ) {
            if (started.getComponent().getClassName().equals(service.getName())) {
                return started;
            }
        }
        return null;
    }

    private void writeSettings(int mode) {
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    @Test
    public void setsARingtoneThroughTheSettingsAndStoragePermissions() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        writeSettings(AppOpsManager.MODE_ERRORED);
        Audio23997 screen = open();
        contextMenu(screen, 0, R.string.audio_context_menu_ringtone);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest storage = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, storage.requestedPermissions[0]);
        assertNull(nextStarted(screen, SetRingtoneService.class));
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        int[] items = {0, R.string.audio_context_menu_notification_sound, R.string.audio_context_menu_alarm_sound};
        for (int i = 0; i < types.length; i++) {
            if (i > 0) {
                contextMenu(screen, 0, items[i]);
            }
            Intent set = nextStarted(screen, SetRingtoneService.class);
            assertEquals("Morning tone 3", ((AudioItem) set.getParcelableExtra(
                    "com.cyrevik.kissass_anbya2.SetRingtoneService.AUDIO_ITEM")).title);
            assertEquals("Audio23997", set.getStringExtra("com.cyrevik.kissass_anbya2.SetRingtoneService.AUDIO_FOLDER"));
            assertEquals(types[i], set.getIntExtra("com.cyrevik.kissass_anbya2.SetRingtoneService.RINGTONE_TYPE", 0));
        }
    }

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
        deliverCommands(screen);
        menu(screen, R.id.share);
        assertEquals("Listening to Morning tone 3",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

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
        Intent expand = nextStarted(screen, Audio23997_PlaylistManager.class);
        assertEquals("com.cyrevik.kissass_anbya2.Audio23997.PlaylistManager.action.EXPAND", expand.getAction());
        Robolectric.buildIntentService(Audio23997_PlaylistManager.class, expand).create().handleIntent();
        ShadowLooper.idleMainLooper();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals("Evening tone 3", text(row(screen, 1), R.id.row_title));

        row(screen, 0).performClick();
        deliverCommands(screen);
        assertTrue(service.isPlaying());
        menu(screen, R.id.stop);
        deliverCommands(screen);
        assertTrue(service.isStopped());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }
}
