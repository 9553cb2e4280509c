/*
 * Holds one immutable status snapshot that MetadataTask fills from a server's status line, plus a
 * single shared instance meaning no data.
 */
package com.cyrevik.kissass_anbya2;

/**
 * A live stream's status as its server reports it; the numbers are the arguments of the
 * metadata_* strings. empty() is the shared "no data" result, compared by identity.
 */
final class DialogResult {
    /**
     * The one empty instance, with online 0 and an empty title. Every no-data result is this same
     * object, so an identity test recognises all of them.
     */
    private static final DialogResult EMPTY = new DialogResult(0, 0, 0, 0, 0, 0, "");

    /** Non-zero when the server has a source for the stream. */
    final int online;
    final int currentListeners;
    final int uniqueListeners;
    final int peakListeners;
    final int maxListeners;
    final int bitrate;
    private final String songTitle;

    /**
     * Parameters follow the field order, not the status line's order; MetadataTask does the
     * mapping, so the line's second value becomes online.
     */
    DialogResult(int online, int currentListeners, int uniqueListeners, int peakListeners,
            int maxListeners, int bitrate, String songTitle) {
        this.online = online;
        this.currentListeners = currentListeners;
        this.uniqueListeners = uniqueListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    static DialogResult empty() {
        return EMPTY;
    }

    /** The now-playing title; empty, never null, when there is none. */
    String getSongTitle() {
        return songTitle;
    }
}
