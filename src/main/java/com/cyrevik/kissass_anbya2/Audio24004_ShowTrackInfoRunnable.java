/*
 * Fills Audio24004's edit fields for one item without tag data and opens dialog 2, calling the
 * activity's static access methods around the field writes.
 */
package com.cyrevik.kissass_anbya2;

final class Audio24004_ShowTrackInfoRunnable implements Runnable {
    /**
     * The activity whose fields run() rewrites, fixed at construction.
     */
    final Audio24004 outer;
    final AudioItem item;

    Audio24004_ShowTrackInfoRunnable(Audio24004 activity, AudioItem audioItem) {
        this.outer = activity;
        this.item = audioItem;
    }

    /**
     * Fallback when no track info is available: artist, album, comment and notes are blank, and
     * title and location come from the item. editingTrackInfo is set before showDialog(2).
     */
    @Override
    public final void run() {
        this.outer.removeDialog(3);
        // access$5300 and access$5500 run before the fields are written, and access$5100 runs
        // after them.
        Audio24004.access$5300(this.outer);
        Audio24004.access$5500(this.outer);
        this.outer.editTitle = this.item.title;
        this.outer.editArtist = "";
        this.outer.editAlbum = "";
        this.outer.editComment = "";
        this.outer.editNotes = "";
        this.outer.editLocation = this.item.location;
        Audio24004.access$5100(this.outer);
        this.outer.editingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
