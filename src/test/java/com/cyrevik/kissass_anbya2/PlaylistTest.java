/*
 * Tests Playlist and its builders: PlaylistExpander from resource arrays or from raw arrays with
 * M3U and PLS entries fetched over HTTP, navigation under the repeat and shuffle modes, and
 * PlaylistLoader saving to and loading from a private file. screenPlaylist is also used by
 * AudioServiceTest as the standard two-track asset playlist.
 */
package com.cyrevik.kissass_anbya2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private static final String ID = "Audio23994/playlist_234847_62321_23994";

    private final Context ctx = RuntimeEnvironment.getApplication();

    /** The way a screen builds its list when nothing needs expanding. */
    static Playlist screenPlaylist(Context ctx) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(ctx);
        expander.name = ID;
        // fromResources returns the expander to build from, and the owner id is set on that
        // returned object before building.
        Playlist.PlaylistExpander built = expander.fromResources(ctx, R.array.Audio23994_track_files,
                R.array.Audio23994_track_titles, R.array.Audio23994_track_descriptions, R.array.Audio23994_track_types);
        built.id = "com.cyrevik.kissass_anbya2.Audio23994";
        return built.build();
    }

    @Test
    public void aScreenBuildsItsPlaylistFromTheResourceArrays() {
        // The screen's arrays need no expansion, so the list can be built directly from them.
        assertFalse(Playlist.isExpandable(ctx, R.array.Audio23994_track_types, R.array.Audio23994_track_files));
        Playlist playlist = screenPlaylist(ctx);
        assertEquals(2, playlist.size());
        // The folder equals the part of the name before the slash, and localBroadcast is the whole
        // name.
        assertEquals("Audio23994", playlist.folder);
        assertEquals(ID, playlist.localBroadcast);
        AudioItem second = playlist.getItem(1);
        assertEquals("tone2.wav", second.url);
        assertEquals("Evening tone 1", second.title);
        assertTrue(second.isAsset());
        assertFalse(second.isCacheable());
        assertEquals(1, playlist.indexOf("tone2.wav"));
        // A freshly built list has no current track, shown as -1.
        assertEquals(-1, playlist.getCurrentIndex());
    }

    @Test
    public void nextAndPreviousFollowTheRepeatAndShuffleModes() {
        Playlist playlist = expanded(new String[] {"a", "b", "c"}, new String[] {"asset", "asset", "asset"});
        playlist.setCurrentIndex(2);
        // With repeat off, a track end after the last track gives -1; a manual skip from the last
        // track wraps to 0, and previous from 0 wraps back to 2.
        playlist.next(Playlist.AdvanceReason.TRACK_END);
        assertEquals("OFF stops after the last track", -1, playlist.getCurrentIndex());
        playlist.setCurrentIndex(2);
        playlist.next(Playlist.AdvanceReason.MANUAL);
        assertEquals("a skip goes round", 0, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK holds index 2 on a track end, but a manual next still advances and wraps to 0.
        playlist.next(Playlist.AdvanceReason.TRACK_END);
        assertEquals(2, playlist.getCurrentIndex());
        playlist.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(2);
        // ALL_TRACKS wraps to 0 on a track end as well.
        playlist.next(Playlist.AdvanceReason.TRACK_END);
        assertEquals(0, playlist.getCurrentIndex());

        playlist.playlistMode = Playlist.PlaylistMode.SHUFFLE;
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        playlist.shuffle();
        Set<Integer> played = new HashSet<>();
        // Three track ends with repeat off must visit three different indexes, since add fails on
        // a repeat, and then leave the list at -1.
        for (int i = 0; i < 3; i++) {
            assertTrue(played.add(playlist.getCurrentIndex()));
            playlist.next(Playlist.AdvanceReason.TRACK_END);
        }
        assertEquals("the shuffled order plays each track once", -1, playlist.getCurrentIndex());
        playlist.next(Playlist.AdvanceReason.MANUAL);
        // After the end, a manual next picks a track again; next then previous must return to it,
        // so previous walks back through the shuffled order.
        int first = playlist.getCurrentIndex();
        playlist.next(Playlist.AdvanceReason.MANUAL);
        playlist.previous();
        assertEquals(first, playlist.getCurrentIndex());
    }

    @Test
    public void aManagerExpandsM3uAndPlsPlaylistsFetchedOverHttp() throws IOException {
        try (LoopbackServer server = new LoopbackServer()) {
            server.serve("/live.m3u", "audio/x-mpegurl",
                    "#EXTM3U\n#EXTINF:-1,Radio one\nhttp://stream.invalid/one\n#EXTINF:120,Song\nhttp://files.invalid/song.mp3\n");
            server.serve("/list.pls", "audio/x-scpls",
                    "[playlist]\nNumberOfEntries=1\nFile1=http://files.invalid/b.mp3\nLength1=30\n");
            // The second argument is a file name; the failing expander below passes null.
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(ID, "Audio23994_playlist.json");
            Playlist playlist = expander.expand(
                    new String[] {"tone1.wav", server.url("/live.m3u"), server.url("/list.pls")},
                    new String[] {"Tone", "Radio", "List"}, new String[] {"d1", "d2", "d3"},
                    new String[] {"asset", "playlist", "playlist"}).build();
            // Four items: the asset, the two M3U entries and the one PLS entry.
            assertEquals(4, playlist.size());
            assertEquals(AudioItem.Type.ASSET, playlist.getItem(0).type);
            assertEquals("Radio one", playlist.getItem(1).title);
            assertTrue(playlist.getItem(1).type.isLiveStream());
            assertEquals(AudioItem.Type.REMOTE, playlist.getItem(2).type);
            assertEquals("http://files.invalid/b.mp3", playlist.getItem(3).url);
            // The PLS entry has no title line, so it takes the title "List" of the entry it
            // replaced.
            assertEquals("List", playlist.getItem(3).title);

            Playlist.PlaylistExpander failing = new Playlist.PlaylistExpander(ID, null);
            // The path returns a 404, and build then yields null instead of a partial list.
            assertNull("a playlist that cannot be fetched fails the expansion", failing.expand(
                    new String[] {server.url("/missing.m3u")}, new String[] {"x"}, new String[] {"x"},
                    new String[] {"playlist"}).build());
        }
    }

    @Test
    public void theLoaderWritesAndReadsBackThePlaylistFile() throws IOException {
        Playlist playlist = screenPlaylist(ctx);
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // Taken before saving, so that lastModified can be checked as no earlier than the save.
        long before = System.currentTimeMillis();
        new Playlist.PlaylistLoader(playlist).save(ctx, "Audio23994_playlist.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(ctx, "Audio23994_playlist.json");
        assertFalse(loader.hasFailed() || loader.isCancelled());
        assertTrue(loader.lastModified >= before);
        Playlist loaded = loader.build(ctx);
        assertTrue(loaded.isSameAs(playlist));
        assertEquals("Audio23994", loaded.folder);
        assertEquals(playlist.id, loaded.id);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(2, loaded.size());
        assertTrue(AudioItem.areSame(playlist.getItem(1), loaded.getItem(1)));
        assertTrue(loaded.getItem(1).isAsset());

        try {
            // No file was saved under this name, so load throws FileNotFoundException.
            new Playlist.PlaylistLoader().load(ctx, "Audio23996_playlist.json");
            fail();
        } catch (FileNotFoundException expected) {
        }
        try (FileOutputStream out = ctx.openFileOutput("Audio23997_playlist.json", Context.MODE_PRIVATE)) {
            // A truncated JSON object, so load must throw an IOException other than
            // FileNotFoundException and mark the loader as failed.
            out.write("{\"name\":".getBytes("UTF-8"));
        }
        Playlist.PlaylistLoader broken = new Playlist.PlaylistLoader();
        try {
            broken.load(ctx, "Audio23997_playlist.json");
            fail();
        } catch (FileNotFoundException e) {
            fail();
        } catch (IOException expected) {
            assertTrue(broken.hasFailed());
        }
    }

    private static Playlist expanded(String[] files, String[] types) {
        // The file names double as titles and descriptions, and no playlist file name is given.
        return new Playlist.PlaylistExpander(ID, null).expand(files, files, files, types).build();
    }
}
