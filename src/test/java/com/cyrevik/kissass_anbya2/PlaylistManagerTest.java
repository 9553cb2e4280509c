/*
 * Exercises the per-screen playlist managers, which are IntentServices, by invoking onHandleIntent
 * by reflection on the test thread and collecting the local broadcasts each call sends. Intents
 * are built as the screens build them, with actions under "Audio<n>.PlaylistManager.action." and
 * extras under EXTRA. The Manager subclass swaps in resources that add a remote playlist track and
 * lets a test run code the moment a file is opened, which is how a cancel is injected mid-load.
 * The hooks playlistUrl and onFileRead are static and shared across tests, so resetManager clears
 * them after each one; the managers' current playlist is static too, and tests set it before
 * handling.
 */
package com.cyrevik.kissass_anbya2;

import static com.cyrevik.kissass_anbya2.ScreenTestSupport.withPlaylist;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The playlist managers, driven by the intents the screens send and heard through their broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    private static final String EXTRA = "com.cyrevik.kissass_anbya2.PlaylistManager.extra.";
    private static final String ID = "Audio23994/playlist_234847_62321_23994";
    private static final String FILE = "Audio23994_playlist.json";
    private static final String OWNER = "com.cyrevik.kissass_anbya2.Audio23994";

    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * Audio23994's manager, whose resources give the screen's track arrays with one more track: a
     * remote playlist at {@link ScreenTestSupport#playlistUrl}. Reading a file first runs {@link #onFileRead}.
     */
    public static class Manager extends Audio23994_PlaylistManager {
        /**
         * Static because Robolectric creates the manager instance; when set it runs before the
         * file is opened, and null means no hook.
         */
        static Runnable onFileRead;

        @Override
        public Resources getResources() {
            return withPlaylist(super.getResources(), Audio23994.class);
        }

        @Override
        public FileInputStream openFileInput(String name) throws FileNotFoundException {
            if (onFileRead != null) {
                onFileRead.run();
            }
            return super.openFileInput(name);
        }
    }

    @After
    public void resetManager() {
        ScreenTestSupport.playlistUrl = null;
        Manager.onFileRead = null;
    }

    private static String action(int n, String name) {
        // For example, action(23994, "LOAD") gives
        // "com.cyrevik.kissass_anbya2.Audio23994.PlaylistManager.action.LOAD".
        return "com.cyrevik.kissass_anbya2.Audio" + n + ".PlaylistManager.action." + name;
    }

    private static Intent loadIntent(int n, Class<?> manager, long maxAge) {
        Intent intent = new Intent(action(n, "LOAD"), null, RuntimeEnvironment.getApplication(), manager);
        intent.putExtra(EXTRA + "FILENAME", "Audio" + n + "_playlist.json");
        // Here a max age of 0 lets a just-saved file load, while 10 ms after a 20 ms wait yields
        // STALE.
        return intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    /** The EXPAND intent of Audio23994.expandAndLoadPlaylist, after its skeleton list is set. */
    private Intent expandIntent() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(ctx);
        expander.name = ID;
        expander.id = OWNER;
        // The manager expands whichever playlist is current, so a skeleton with only the name and
        // owner id is set first; the unreachable-playlist test checks that this very object is
        // left in place.
        Audio23994_PlaylistManager.setCurrentPlaylist(expander.build());
        Intent intent = new Intent(action(23994, "EXPAND"), null, ctx, Manager.class);
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio23994_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio23994_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio23994_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio23994_track_types);
        intent.putExtra(EXTRA + "FILENAME", FILE);
        // With this flag a successful expansion is followed by a save, so PLAYLIST_SAVED comes
        // after PLAYLIST_EXPANDED.
        return intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /** A playlist file of screen n's two asset tracks, saved as its manager saves it. */
    private void saveFile(int n) throws Exception {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(ctx);
        expander.name = "Audio" + n + "/playlist_234847_62321_" + n;
        // Audio23994's arrays are used for every screen number; only the playlist name and file
        // name vary, so each manager reads a two-track file.
        Playlist playlist = expander.fromResources(ctx, R.array.Audio23994_track_files, R.array.Audio23994_track_titles,
                R.array.Audio23994_track_descriptions, R.array.Audio23994_track_types).build();
        new Playlist.PlaylistLoader(playlist).save(ctx, "Audio" + n + "_playlist.json");
    }

    /** Has the manager handle the intent on this thread, and returns the broadcasts its prefix names. */
    private List<Intent> handle(IntentService manager, Intent intent) throws Exception {
        List<Intent> sent = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent broadcast) {
                sent.add(broadcast);
            }
        };
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            // Only the final "action.NAME" segment is replaced, so
            // ".../Audio24000.PlaylistManager.action.SAVE" becomes
            // ".../Audio24000.PlaylistManager.broadcast.PLAYLIST_SAVED", and likewise for the
            // other four names.
            filter.addAction(intent.getAction().replaceFirst("action\\.[A-Z]+$", "broadcast." + name));
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(ctx).registerReceiver(receiver, filter);
        // getDeclaredMethod finds only methods the class itself declares; Manager does not
        // override onHandleIntent, so the lookup goes to Audio23994_PlaylistManager instead.
        Class<?> declaring = manager instanceof Manager ? Audio23994_PlaylistManager.class : manager.getClass();
        Method onHandleIntent = declaring.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        // The intent is handled synchronously on this thread rather than on the IntentService
        // worker, so the result is ready when invoke returns.
        onHandleIntent.invoke(manager, intent);
        // LocalBroadcastManager delivers through the main looper, so it is idled before the
        // receiver is removed; otherwise sent would stay empty.
        shadowOf(Looper.getMainLooper()).idle();
        LocalBroadcastManager.getInstance(ctx).unregisterReceiver(receiver);
        return sent;
    }

    private List<Intent> handle(Intent intent) throws Exception {
        // The manager class is the one the intent's component names, and Robolectric creates and
        // attaches it.
        Class<? extends IntentService> manager = Class.forName(intent.getComponent().getClassName()).asSubclass(IntentService.class);
        return handle(Robolectric.buildIntentService(manager, intent).create().get(), intent);
    }

    /**
     * Requires exactly one broadcast, with the named suffix and the given STATUS extra.
     */
    private static void assertBroadcast(List<Intent> sent, String name, String status) {
        assertEquals(1, sent.size());
        assertTrue(sent.get(0).getAction(), sent.get(0).getAction().endsWith(".PlaylistManager.broadcast." + name));
        assertEquals(status, sent.get(0).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void eachManagerLoadsAndSavesUnderItsOwnPrefix() throws Exception {
        // Covers each manager from Audio23994 to Audio24004 inclusive, each with its own file,
        // action prefix and broadcasts.
        for (int n = 23994; n <= 24004; n++) {
            Class<?> manager = Class.forName("com.cyrevik.kissass_anbya2.Audio" + n + "_PlaylistManager");
            saveFile(n);
            List<Intent> sent = handle(loadIntent(n, manager, 0L));
            assertEquals(1, sent.size());
            assertEquals("com.cyrevik.kissass_anbya2.Audio" + n + ".PlaylistManager.broadcast.PLAYLIST_LOADED", sent.get(0).getAction());
            assertEquals("Audio" + n + "/playlist_234847_62321_" + n, sent.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));

            // SAVE carries only a file name, so it writes the playlist the manager holds after the
            // preceding LOAD; reading the copy back gives the two tracks.
            Intent save = new Intent(action(n, "SAVE"), null, ctx, manager).putExtra(EXTRA + "FILENAME", "Audio" + n + "_copy.json");
            sent = handle(save);
            assertEquals(1, sent.size());
            assertEquals("com.cyrevik.kissass_anbya2.Audio" + n + ".PlaylistManager.broadcast.PLAYLIST_SAVED", sent.get(0).getAction());
            Playlist.PlaylistLoader copy = new Playlist.PlaylistLoader();
            copy.load(ctx, "Audio" + n + "_copy.json");
            assertEquals(2, copy.build(ctx).size());
        }
    }

    @Test
    public void loadOfMissingOrStaleFileIsNotLoadedWithItsStatus() throws Exception {
        // No file has been saved yet in this test, so the status is NOT_FOUND.
        assertBroadcast(handle(loadIntent(23994, Audio23994_PlaylistManager.class, 0L)), "PLAYLIST_NOT_LOADED", "NOT_FOUND");

        saveFile(23994);
        // The 20 ms wait makes the file older than the 10 ms max age below.
        Thread.sleep(20);
        assertBroadcast(handle(loadIntent(23994, Audio23994_PlaylistManager.class, 10L)), "PLAYLIST_NOT_LOADED", "STALE");
        // The STALE result is also kept as the manager's status.
        assertEquals(PlaylistStatus.STALE, Audio23994_PlaylistManager.getStatus(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void expandFetchesTheRemotePlaylistAndSavesTheTracks() throws Exception {
        try (LoopbackServer server = new LoopbackServer()) {
            // An M3U list with a 12-second remote song and a live entry of length -1, both served
            // by the same server.
            server.serve("/radio.m3u", "audio/x-mpegurl",
                    "#EXTM3U\n#EXTINF:12,Song\n" + server.url("/song.mp3") + "\n#EXTINF:-1,Live\n" + server.url("/live") + "\n");
            ScreenTestSupport.playlistUrl = server.url("/radio.m3u");
            Intent expand = expandIntent();
            List<Intent> sent = handle(expand);

            assertEquals(2, sent.size());
            assertTrue(sent.get(0).getAction().endsWith("broadcast.PLAYLIST_EXPANDED"));
            assertEquals(ID, sent.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
            assertTrue(sent.get(1).getAction().endsWith("broadcast.PLAYLIST_SAVED"));
            Playlist.PlaylistLoader saved = new Playlist.PlaylistLoader();
            saved.load(ctx, FILE);
            Playlist playlist = saved.build(ctx);
            // The two asset tracks stay first, and the remote playlist track expands into the song
            // at index 2 and the live stream at index 3.
            assertEquals(4, playlist.size());
            assertEquals(AudioItem.Type.ASSET, playlist.getItem(0).type);
            assertEquals(server.url("/song.mp3"), playlist.getItem(2).url);
            assertEquals(AudioItem.Type.REMOTE, playlist.getItem(2).type);
            assertTrue(playlist.getItem(3).type.isLiveStream());
            // The owner id set on the skeleton is carried into the saved file.
            assertEquals(OWNER, playlist.id);
        }
    }

    @Test
    public void expandOfAnUnreachablePlaylistBroadcastsTheError() throws Exception {
        try (LoopbackServer server = new LoopbackServer()) {
            // Nothing is served at this path, so the fetch gets a 404.
            ScreenTestSupport.playlistUrl = server.url("/missing.m3u");
            Intent expand = expandIntent();
            Playlist skeleton = Audio23994_PlaylistManager.getCurrentPlaylist();
            List<Intent> sent = handle(expand);

            assertBroadcast(sent, "ERROR", "ERROR_EXPANDING");
            assertEquals(ID, sent.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
            assertSame(skeleton, Audio23994_PlaylistManager.getCurrentPlaylist());
        }
    }

    @Test
    public void cancelDuringLoadReportsCancelledLoading() throws Exception {
        saveFile(23994);
        Intent load = loadIntent(23994, Manager.class, 0L);
        Manager manager = Robolectric.buildIntentService(Manager.class, load).create().get();
        // The hook sends CANCEL through onStartCommand on this same thread while LOAD is still
        // inside onHandleIntent, so the loader sees the cancel partway through reading.
        Manager.onFileRead = () -> manager.onStartCommand(new Intent(action(23994, "CANCEL"), null, ctx, Manager.class), 0, 2);
        // Cleared so the assertNull below shows that a cancelled load installs nothing.
        Audio23994_PlaylistManager.setCurrentPlaylist(null);

        assertBroadcast(handle(manager, load), "ERROR", "CANCELLED_LOADING");
        assertNull(Audio23994_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void expandAfterACancelReportsOnlyTheCancel() throws Exception {
        Intent expand = expandIntent();
        Manager manager = Robolectric.buildIntentService(Manager.class, expand).create().get();
        // The cancel arrives before the EXPAND is handled, and the expansion then reports only
        // CANCELLED_EXPANDING, with no expanded or saved broadcast.
        manager.onStartCommand(new Intent(action(23994, "CANCEL"), null, ctx, Manager.class), 0, 1);

        assertBroadcast(handle(manager, expand), "ERROR", "CANCELLED_EXPANDING");
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio23994_PlaylistManager.getStatus(manager));
    }
}
