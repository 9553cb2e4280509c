/*
 * Holds one screen's track list and steps through it in sequential or shuffled order under a
 * repeat mode. PlaylistExpander builds lists from resource arrays and from m3u or pls files, and
 * PlaylistLoader writes lists to a JSON file and reads them back. Both builders fill the private
 * items list before the Playlist is handed out; after that, previous(), next() and shuffle() only
 * move currentIndex and the shuffle order. The builders keep a volatile state, so another thread
 * can stop them between entries, lines or buffers.
 */
package com.cyrevik.kissass_anbya2;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The ordered track list of one screen: its items, the current index, the shuffle and repeat
 * modes and the player state. PlaylistExpander builds it; PlaylistLoader reads and writes it.
 */
public class Playlist {

    public enum PlaylistMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum LoadMode { AUTOMATIC }

    /** Why next() is called: a user's skip, or the end of the playing track. */
    public enum AdvanceReason { MANUAL, TRACK_END }

    /** The playlist id, "Audio&lt;N&gt;/playlist_..."; sent as PLAYLIST_ID. */
    public final String localBroadcast;
    /** The asset folder: the part of the id before its last '/'. */
    public final String folder;
    /**
     * Passed through from the builders and saved and loaded as "fileName"; nothing in Playlist
     * itself reads it.
     */
    public final String currentFileName;
    /** The class name of the screen that owns the list. */
    public String id;
    public LoadMode loadMode = LoadMode.AUTOMATIC;
    public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    private final List<AudioItem> items = new ArrayList<>();
    /**
     * -1 means no current track.
     */
    private int currentIndex = -1;
    /** The shuffled play order: indexes into items. */
    private List<Integer> order;

    /**
     * The folder is derived once, here, from the id.
     */
    Playlist(String localBroadcast, String currentFileName) {
        this.localBroadcast = localBroadcast;
        this.folder = folderOf(localBroadcast);
        this.currentFileName = currentFileName;
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        // Returns null instead of throwing for -1 or any out-of-range index, so getCurrentItem is
        // null when nothing is current.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** The current index, -1 for none. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * There is no range check. -1 clears the current track, and an index outside the list makes
     * getCurrentItem null until the index is changed again.
     */
    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public String getUrl(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    public int indexOf(AudioItem item) {
        // Relies on items.indexOf, and therefore on AudioItem's equals.
        return items.indexOf(item);
    }

    /** The index of the first track with this URL, -1 if none. */
    public int indexOf(String url) {
        for (int i = 0; i < items.size(); i++) {
            // TextUtils.equals treats two nulls as equal, so a null url matches the first track
            // that has no URL.
            if (TextUtils.equals(url, items.get(i).url)) {
                return i;
            }
        }
        return -1;
    }

    /** Steps back in play order, from the first track to the last. */
    public void previous() {
        // In SHUFFLE mode this is the stored order, so stepping back retraces the same random
        // sequence.
        List<Integer> sequence = sequence();
        if (sequence.isEmpty()) {
            currentIndex = -1;
            return;
        }
        // An index not in the sequence gives indexOf -1 and position -2, so with no current track
        // previous() lands on the last one. With 3 tracks and current 0, position -1 wraps to
        // index 2.
        int position = sequence.indexOf(currentIndex) - 1;
        currentIndex = sequence.get(position < 0 ? sequence.size() - 1 : position);
    }

    /**
     * Steps on in play order. At the end of a track, ONE_TRACK keeps the track and OFF stops
     * after the last one (index -1); a skip and ALL_TRACKS go round to the first track.
     */
    public void next(AdvanceReason reason) {
        List<Integer> sequence = sequence();
        if (sequence.isEmpty()) {
            currentIndex = -1;
            return;
        }
        // Repeating one track needs a valid current track; with index -1 the step below moves to
        // the order's first track.
        if (reason == AdvanceReason.TRACK_END && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return;
        }
        // A current index missing from the sequence gives position 0, so next() from -1 starts at
        // the first track of the order. With 3 tracks and current 2, position is 3, which is past
        // the end.
        int position = sequence.indexOf(currentIndex) + 1;
        if (position < sequence.size()) {
            currentIndex = sequence.get(position);
        } else {
            // Past the end, only a track end with repeat OFF stops at -1. With 3 tracks and
            // current 2, a MANUAL skip or ALL_TRACKS goes to sequence.get(0).
            currentIndex = (reason == AdvanceReason.TRACK_END && repeatMode == RepeatMode.OFF) ? -1 : sequence.get(0);
        }
    }

    /** Draws a new play order for SHUFFLE, starting with the current track. */
    public void shuffle() {
        // Builds the order 0..size-1 and permutes it. For example, current 2 of 4 might give
        // [3,0,2,1], and moving 2 to the front then gives [2,3,0,1].
        order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order);
        // Integer.valueOf makes this remove(Object), which removes the value currentIndex rather
        // than the element at that position. With currentIndex -1 nothing is removed, and the
        // whole order stays random.
        if (order.remove(Integer.valueOf(currentIndex))) {
            order.add(0, currentIndex);
        }
    }

    private List<Integer> sequence() {
        // Every non-shuffle mode gets a new list 0..size-1 built on each call and never stored.
        if (playlistMode != PlaylistMode.SHUFFLE) {
            List<Integer> sequence = new ArrayList<>();
            for (int i = 0; i < items.size(); i++) {
                sequence.add(i);
            }
            return sequence;
        }
        // A list that grew or shrank since the last draw gets a new order, and the current track
        // moves to its front.
        if (order == null || order.size() != items.size()) {
            shuffle();
        }
        return order;
    }

    /** The same playlist (the same id), in this instance or another. */
    public boolean isSameAs(Playlist other) {
        // Compares ids only, so two separate instances loaded for the same id count as the same; a
        // null other does not.
        return other != null && TextUtils.equals(localBroadcast, other.localBroadcast);
    }

    /** This very playlist object. */
    public boolean equalsPlaylist(Object other) {
        // Unlike isSameAs, this holds only for the same instance, not for another instance with
        // the same id.
        return this == other;
    }

    /** Shares this list's play order, so shuffling one shuffles the other. */
    public boolean sharesOrderWith(Playlist other) {
        return this == other;
    }

    /** Called before a playlist is handed to the service; a playlist needs no shared state checked. */
    public static void checkConsistency() {
    }

    private static String folderOf(String name) {
        // "Audio3/playlist_a" gives "Audio3". A name without '/' gives lastIndexOf -1, which is
        // clamped to 0, so the folder is empty.
        return name.substring(0, Math.max(0, name.lastIndexOf('/')));
    }

    /** Whether the resource list has a track of type "playlist", which the manager must expand. */
    public static boolean isExpandable(Context ctx, int typesArrayId, int filesArrayId) {
        // Any single PLAYLIST entry in the types array is enough; the files array is never read.
        for (String type : ctx.getResources().getStringArray(typesArrayId)) {
            if (AudioItem.Type.parse(type) == AudioItem.Type.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a Playlist: from the screen's resource arrays (fromResources) or, in a manager, from
     * string arrays whose "playlist" entries are read and expanded into their tracks (expand).
     */
    public static class PlaylistExpander {

        private enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        private static final Pattern PLS_ENTRY = Pattern.compile("(?i)(file|title|length)(\\d+)=(.*)");

        /** Kept from the screens' expanders, to read asset playlists while a manager expands. */
        private static Context appContext;

        /** The playlist id, "Audio&lt;N&gt;/playlist_...". */
        public String name;
        /** The class name of the owning screen. */
        public String id;
        public LoadMode loadMode = LoadMode.AUTOMATIC;
        public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final String currentFileName;
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Volatile so that cancel() called from another thread is seen by the loops in expand and
         * addEntries. It moves from PENDING to RUNNING, and then to DONE, FAILED or CANCELLED.
         */
        private volatile State state = State.PENDING;

        public PlaylistExpander(Context ctx) {
            // Keeps the application context rather than ctx, so the static field does not hold on
            // to a screen.
            appContext = ctx.getApplicationContext();
            currentFileName = null;
        }

        public PlaylistExpander(String name, String currentFileName) {
            this.name = name;
            this.currentFileName = currentFileName;
        }

        /** Adds the tracks of the four resource arrays at once. */
        public PlaylistExpander fromResources(Context ctx, int files, int titles, int descriptions, int types) {
            Resources res = ctx.getResources();
            return expand(res.getStringArray(files), res.getStringArray(titles),
                    res.getStringArray(descriptions), res.getStringArray(types));
        }

        /** Adds a track for each entry, and the entries of each "playlist" track. */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            if (isCancelled()) {
                return this; // a CANCEL came while the manager was reading the arrays
            }
            // From here a cancel is checked before every entry and every playlist line. A
            // cancelled expander stays CANCELLED, and build() still returns the tracks added so
            // far.
            state = State.RUNNING;
            try {
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    // The four arrays are read in parallel by index, so types, titles and
                    // descriptions must each have at least files.length entries.
                    AudioItem.Type type = AudioItem.Type.parse(types[i]);
                    if (type == AudioItem.Type.PLAYLIST) {
                        addEntries(files[i], titles[i], descriptions[i]);
                    } else {
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                    }
                }
                if (!isCancelled()) {
                    state = State.DONE;
                }
            } catch (IOException e) {
                e.printStackTrace();
                // An unreadable playlist file ends the whole expansion and marks it FAILED, so
                // build() returns null even though earlier tracks were already added.
                state = State.FAILED;
            }
            return this;
        }

        /** Reads an m3u or pls file: an asset under the folder, else fetched over HTTP. */
        private void addEntries(String file, String title, String description) throws IOException {
            HttpURLConnection connection = null;
            InputStream in;
            if (Uri.parse(file).getScheme() == null) {
                in = appContext.getAssets().open(folderOf(name) + "/" + file);
            } else {
                // Only the response body is read. For a 4xx or 5xx status, getInputStream throws,
                // and expand turns that into FAILED.
                connection = (HttpURLConnection) new URL(file).openConnection();
                in = connection.getInputStream();
            }
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                // pls keys may come in any order. Entries are grouped by their number, and the
                // TreeMap returns them in numeric order, so File2 comes before File10.
                TreeMap<Integer, String[]> plsEntries = new TreeMap<>();
                String line;
                String entryTitle = null;
                String length = null;
                // Becomes true at a "[playlist]" line. From then on only pls key lines count, so
                // an m3u URL line after that header is ignored.
                boolean pls = false;
                // A cancel stops reading at the next line; the pls entries collected so far are
                // still added below.
                while ((line = reader.readLine()) != null && !isCancelled()) {
                    line = line.trim();
                    Matcher entry = PLS_ENTRY.matcher(line);
                    if (line.equalsIgnoreCase("[playlist]")) {
                        pls = true;
                    } else if (pls) {
                        if (entry.matches()) {
                            Integer number = Integer.valueOf(entry.group(2));
                            // The slot array is created for a number on its first key, whichever
                            // key that is, laid out as [file, title, length].
                            if (!plsEntries.containsKey(number)) {
                                plsEntries.put(number, new String[3]);
                            }
                            String key = entry.group(1).toLowerCase(Locale.US);
                            // "Title1=Jazz" stores "Jazz" in slot 1 of entry 1; a repeated key
                            // overwrites the earlier value.
                            plsEntries.get(number)[key.equals("file") ? 0 : key.equals("title") ? 1 : 2] = entry.group(3).trim();
                        }
                    } else if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        // "#EXTINF:-1,Radio One" gives length "-1" and title "Radio One".
                        // "#EXTINF:240" without a comma gives length "240" and no title.
                        length = comma < 0 ? line.substring(8) : line.substring(8, comma);
                        entryTitle = comma < 0 ? null : line.substring(comma + 1).trim();
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        addEntry(line, entryTitle, length, title, description);
                        // Reset so the EXTINF values apply to one URL only.
                        entryTitle = null;
                        length = null;
                    }
                }
                // pls entries are added after all m3u lines, in entry-number order; an entry with
                // no File key is dropped.
                for (String[] entry : plsEntries.values()) {
                    if (entry[0] != null) {
                        addEntry(entry[0], entry[1], entry[2], title, description);
                    }
                }
            } finally {
                // Closing here covers a cancel, a read error and a normal end alike.
                in.close();
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        /** An entry of length -1 is a live stream; any other is a remote file. */
        private void addEntry(String url, String entryTitle, String length, String title, String description) {
            // A length of "-1" or " -1" makes a LIVE item, while "240" or null makes a REMOTE one.
            // An empty entry title falls back to the title of the playlist entry itself.
            boolean live = length != null && length.trim().startsWith("-1");
            items.add(new AudioItem(url, TextUtils.isEmpty(entryTitle) ? title : entryTitle, description,
                    live ? AudioItem.Type.LIVE : AudioItem.Type.REMOTE));
        }

        /** The playlist, or null when expanding failed. */
        public Playlist build() {
            // Only FAILED yields null; a pending, running or cancelled expander still builds a
            // playlist from the tracks collected so far.
            if (state == State.FAILED) {
                return null;
            }
            Playlist playlist = new Playlist(name, currentFileName);
            playlist.id = id;
            playlist.loadMode = loadMode;
            playlist.playlistMode = playlistMode;
            playlist.repeatMode = repeatMode;
            // Copies the track references into the new playlist's own list, so later expands of
            // this builder do not change it.
            playlist.items.addAll(items);
            return playlist;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

    }

    /** Reads and writes a playlist file in the app's files: a JSON list of tracks with a timestamp. */
    public static class PlaylistLoader {

        public enum LoaderState { IDLE, LOADING, SAVING, DONE, FAILED, CANCELLED }

        /** Written by a manager to stop the loader. */
        public volatile LoaderState state = LoaderState.IDLE;
        /** When the loaded file was saved, in ms. */
        public long lastModified;

        /**
         * Set by the constructor or by a successful load; save writes whichever playlist is held.
         */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file; throws FileNotFoundException when there is none. */
        public void load(Context ctx, String fileName) throws IOException {
            state = LoaderState.LOADING;
            InputStream in = ctx.openFileInput(fileName);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try {
                byte[] buffer = new byte[8192];
                int count;
                // A cancel stops reading between 8 KB buffers. The return below then discards the
                // partial bytes, leaving playlist and lastModified unchanged.
                while ((count = in.read(buffer)) > 0 && !isCancelled()) {
                    bytes.write(buffer, 0, count);
                }
            } finally {
                in.close();
            }
            if (isCancelled()) {
                return;
            }
            try {
                // name, loadMode, playlistMode, repeatMode, tracks, timestamp and each track's url
                // and type are required; a missing one throws JSONException. fileName, id, title
                // and description come back null when absent.
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                Playlist pl = new Playlist(json.getString("name"), json.optString("fileName", null));
                pl.id = json.optString("id", null);
                // valueOf throws IllegalArgumentException for an unknown enum name, which is
                // caught below like a JSON error.
                pl.loadMode = LoadMode.valueOf(json.getString("loadMode"));
                pl.playlistMode = PlaylistMode.valueOf(json.getString("playlistMode"));
                pl.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    pl.items.add(new AudioItem(track.getString("url"), track.optString("title", null),
                            track.optString("description", null), AudioItem.Type.valueOf(track.getString("type"))));
                }
                lastModified = json.getLong("timestamp");
                // The playlist and DONE are set only after every field has parsed, so a failed
                // load keeps any playlist held before.
                playlist = pl;
                state = LoaderState.DONE;
            } catch (JSONException | IllegalArgumentException e) {
                state = LoaderState.FAILED;
                // Wraps the parse error so callers handle a single exception type, with the file
                // name at the front of the message.
                throw new IOException(fileName + ": " + e.getMessage(), e);
            }
        }

        /** The playlist read by load. */
        public Playlist build(Context ctx) {
            // ctx is not used. For a loader made without a playlist, this returns null until a
            // load succeeds.
            return playlist;
        }

        /** Writes the playlist given to the constructor, stamped with the current time. */
        public void save(Context ctx, String fileName) throws IOException {
            state = LoaderState.SAVING;
            try {
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("url", item.url).put("title", item.title)
                            .put("description", item.description).put("type", item.type.name()));
                }
                // localBroadcast is stored as "name", which load passes back to the constructor,
                // so the folder is derived again on reading. Android's JSONObject.put with a null
                // value removes the key, so a null id, fileName, title or description is left out,
                // and load then reads it back as null.
                JSONObject json = new JSONObject().put("name", playlist.localBroadcast)
                        .put("fileName", playlist.currentFileName).put("id", playlist.id)
                        .put("loadMode", playlist.loadMode.name()).put("playlistMode", playlist.playlistMode.name())
                        .put("repeatMode", playlist.repeatMode.name()).put("tracks", tracks)
                        .put("timestamp", System.currentTimeMillis());
                // MODE_PRIVATE replaces any existing file of this name in the app's private files.
                OutputStream out = ctx.openFileOutput(fileName, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                state = LoaderState.DONE;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(fileName + ": " + e.getMessage(), e);
            }
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isLoading() {
            return state == LoaderState.LOADING;
        }

        public boolean isSaving() {
            return state == LoaderState.SAVING;
        }
    }
}
