/*
 * Binds a playlist to RecyclerView rows built from a caller-chosen layout and passes row taps and
 * context-menu requests back to the screen by position. The playlist can be swapped or left null;
 * a null playlist shows no rows. Each ViewHolder registers itself as the row's click and
 * context-menu listener and forwards the events to the two listeners the adapter was built with.
 */
package com.cyrevik.kissass_anbya2;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks in the given row layout, the current track's title in bold. A tap and a
 * long-press on a row are handed to the listeners with the row's position.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.ViewHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayoutRes;
    /**
     * Not final, because setPlaylist replaces it; it may be null.
     */
    private Playlist playlist;

    public TrackListAdapter(Context context, ItemClickListener itemClickListener,
            ContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinding every row also moves the bold title when the current track has changed.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        // Null rather than an exception when no playlist is set.
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        // With a null playlist the count is 0, so onBindViewHolder is never called, and its direct
        // playlist call never meets a null.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing false attaches the row to nothing yet while still using the parent's layout
        // parameters; RecyclerView adds the row itself.
        return new ViewHolder(inflater.inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        // A null item clears both texts, so a reused row never shows a title left over from its
        // last track.
        holder.title.setText(item != null ? item.title : null);
        holder.description.setText(item != null ? item.description : null);
        // The typeface is set on every bind, never just when a row is current, because a reused
        // row would otherwise stay bold.
        holder.title.setTypeface(null, playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
    }

    /**
     * An inner class, so every holder uses the adapter's two listeners.
     */
    class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {

        final TextView title;
        final TextView description;

        ViewHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition can be RecyclerView.NO_POSITION (-1) after the data changed and
            // before the next layout, and the listener gets that value as it stands.
            itemClickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // The screen fills the menu for the long-pressed row's position; the same -1 case as
            // onClick applies.
            contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}
