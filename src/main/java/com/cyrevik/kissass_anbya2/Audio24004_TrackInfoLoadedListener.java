/*
 * Receives the track info lookup result for one AudioItem and moves the Audio24004 activity from
 * dialog 3 to dialog 2. The item supplies the title and location, the result supplies the artist,
 * album and comment, and notes start empty. Once every field is set, the activity is marked as
 * editing track info.
 */
package com.cyrevik.kissass_anbya2;

final class Audio24004_TrackInfoLoadedListener implements TrackInfoListener {
    final Audio24004 outer;
    final AudioItem item;

    Audio24004_TrackInfoLoadedListener(Audio24004 activity, AudioItem audioItem) {
        this.outer = activity;
        this.item = audioItem;
    }

    /**
     * Title and location always come from the item, never from info. A null info blanks artist,
     * album and comment, and notes are always cleared. All edit fields are set before dialog 2 is
     * shown.
     */
    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.outer.removeDialog(3);
        // access$5300 runs before any edit field is written, and access$5100 and access$5500 run
        // after them; keep that order when adding fields.
        Audio24004.access$5300(this.outer);
        this.outer.editTitle = this.item.title;
        if (info != null) {
            this.outer.editArtist = info.artist;
            this.outer.editAlbum = info.album;
            this.outer.editComment = info.comment;
        } else {
            this.outer.editArtist = "";
            this.outer.editAlbum = "";
            this.outer.editComment = "";
        }

        this.outer.editNotes = "";
        this.outer.editLocation = this.item.location;
        Audio24004.access$5100(this.outer);
        // Set after all fields are filled and before showDialog(2), so the dialog already sees the
        // flag when it opens.
        this.outer.editingTrackInfo = true;
        Audio24004.access$5500(this.outer);
        this.outer.showDialog(2);
    }
}
