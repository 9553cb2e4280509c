package com.cyrevik.kissass_anbya2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.ColorFilter;
import android.media.MediaMetadataRetriever;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The jobs of the first playlist screen, each started from the launcher as a user would. */
@RunWith(RobolectricTestRunner.class)
public class Audio23994Test {

    /**
     * Audio23994 whose resources give its track arrays one more track, a playlist at
     * {@link PlaylistManagerTest.Manager#playlistUrl}, so its list is expanded by its manager.
     */
    public static class ExpandableScreen extends Audio23994 {
        @Override
        public Resources getResources() {
            Resources res = super.getResources();
            return new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
                @Override
                public String[] getStringArray(int id) {
                    List<String> array = new ArrayList<>(Arrays.asList(super.getStringArray(id)));
                    if (id == R.array.Audio23994_track_types) {
                        array.add("playlist");
                    }
                    return array.toArray(new String[0]);
                }
            };
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<AudioService> service;
    private final List<ActivityController<?>> opened = new ArrayList<>();
    private ActivityController<? extends Audio23994> controller;
    private Audio23994 screen;

    @Before
    public void startServiceAndOpenScreen() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        service = Robolectric.buildService(AudioService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service.get().onBind(new Intent()));
        open(Audio23994.class);
    }

    /** Closes the screens, so their receivers leave the process-wide LocalBroadcastManager. */
    @After
    public void closeScreensAndService() {
        for (ActivityController<?> opened : opened) {
            opened.pause().stop().destroy();
        }
        service.destroy();
        PlaylistManagerTest.Manager.playlistUrl = null;
    }

    /** Taps the screen's row in the launcher and starts the screen (or a stand-in class) it opens. */
    private void open(Class<? extends Audio23994> screenClass) {
        Activity000 launcher = Robolectric.buildActivity(Activity000.class).setup().get();
        ((ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0)).performItemClick(null, 0, 0);
        controller = Robolectric.buildActivity(screenClass, shadowOf(launcher).getNextStartedActivity().setClass(app, screenClass)).setup();
        screen = controller.get();
        opened.add(controller);
    }

    private String text(int id) {
        return text(screen.findViewById(id));
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private View row(int position) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return list.getLayoutManager().findViewByPosition(position);
    }

    /** Hands the commands the screen started to the service, as the system would, and lets them run. */
    private void runCommands() {
        for (Intent i; (i = shadowOf(app).peekNextStartedService()) != null; ) {
            if (!AudioService.class.getName().equals(i.getComponent().getClassName())) {
                return;
            }
            service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);
            ShadowLooper.idleMainLooper();
        }
    }

    /** Has the manager handle the next intent the screen started, with its arrays' extra playlist track. */
    private Intent runManager(String action) {
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals("com.cyrevik.kissass_anbya2.Audio23994.PlaylistManager.action." + action, intent.getAction());
        Robolectric.buildIntentService(PlaylistManagerTest.Manager.class, intent).create().handleIntent();
        ShadowLooper.idleMainLooper();
        return intent;
    }

    private void tap(int id) {
        screen.findViewById(id).performClick();
        runCommands();
    }

    /** Long-presses the row and picks the context menu item with that title. */
    private void contextMenu(int position, int titleRes) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (screen.getString(titleRes).contentEquals(item.getTitle())) {
                screen.onContextItemSelected(item);
                return;
            }
        }
        throw new AssertionError("no context menu item " + screen.getString(titleRes));
    }

    private void finishTrackInfoTask() throws Exception {
        screen.trackInfoTask.get(20, TimeUnit.SECONDS);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Recreates the screen as a rotation does. Robolectric's showDialog keeps no managed dialog for
     * Activity to save, so the dialog that was showing is shown again as Activity's restore does.
     */
    private void rotate(int showingDialog) {
        controller.recreate();
        screen = controller.get();
        screen.showDialog(showingDialog);
    }

    private Dialog trackInfoDialog() {
        Dialog dialog = shadowOf(screen).getDialogById(2);
        assertTrue(dialog.isShowing());
        return dialog;
    }

    @Test
    public void opensWithItsTitleItsTracksAndNoTrackInTheControls() {
        assertEquals("Playlist 1", screen.getSupportActionBar().getTitle());
        assertEquals("Morning tone 1", text(row(0).findViewById(R.id.row_title)));
        assertEquals("Evening tone 1", text(row(1).findViewById(R.id.row_title)));
        assertEquals(screen.getString(R.string.no_track), text(R.id.track_title));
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
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertTrue(seekBar.getProgress() >= 1000);
        assertEquals("0:01", text(R.id.time_current));

        tap(R.id.pause);
        assertTrue(audio.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        ShadowLooper.idleMainLooper();
        tap(R.id.play);
        assertTrue(audio.isPlaying());
        assertTrue("resumed where the bar was dragged", audio.getPosition() >= 2000 && audio.getPosition() < 2500);

        tap(R.id.next);
        assertEquals("Evening tone 1", text(R.id.track_title));
        tap(R.id.prev);
        assertEquals("Morning tone 1", audio.getNowPlayingText());
        assertEquals("Morning tone 1", text(R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatFromTheButtonsAndTheMenuAreShownToldAndKept() {
        ImageView shuffle = (ImageView) screen.findViewById(R.id.indicator_shuffle);
        ImageView repeat = (ImageView) screen.findViewById(R.id.indicator_repeat);
        ColorFilter off = shuffle.getColorFilter();
        tap(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertNotEquals(off, shuffle.getColorFilter());
        tap(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());

        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(off, shuffle.getColorFilter());
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertNotEquals(off, repeat.getColorFilter());

        open(Audio23994.class);
        assertEquals("SEQUENTIAL", screen.getSharedPreferences("com.cyrevik.kissass_anbya2.AudioActivity", 0)
                .getString("PLAYLIST_MODE", null));
        repeat = (ImageView) screen.findViewById(R.id.indicator_repeat);
        assertNotEquals("the kept mode is shown again", off, repeat.getColorFilter());
        row(1).performClick();
        runCommands();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.get().getRepeatMode());
        tap(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.OFF, service.get().getRepeatMode());
    }

    @Test
    public void trackInfoOfAFileShowsItsTagsAndSurvivesARotation() throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
        DataSource tone1 = DataSource.toDataSource("asset at " + app.getAssets().openFd("Audio23994/tone1.wav").getStartOffset());
        ShadowMediaMetadataRetriever.addMetadata(tone1, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Artist");
        ShadowMediaMetadataRetriever.addMetadata(tone1, MediaMetadataRetriever.METADATA_KEY_ALBUM, "The Album");
        ShadowMediaMetadataRetriever.addMetadata(tone1, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        contextMenu(0, R.string.audio_context_menu_track_info);
        finishTrackInfoTask();
        Dialog dialog = trackInfoDialog();
        assertEquals("Morning tone 1", text(dialog.findViewById(R.id.title_text)));
        assertEquals("The Artist", text(dialog.findViewById(R.id.artist_text)));
        assertEquals("The Album", text(dialog.findViewById(R.id.album_text)));
        assertEquals("1999", text(dialog.findViewById(R.id.year_text)));
        assertEquals("A short morning tone", text(dialog.findViewById(R.id.description_text)));
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());

        rotate(2);
        assertEquals("The Album", text(trackInfoDialog().findViewById(R.id.album_text)));
    }
}
