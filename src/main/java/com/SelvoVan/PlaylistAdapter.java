/*
 * Feeds a RecyclerView from a Playlist that can be swapped at any time, and treats a null playlist
 * as an empty list. Listeners are attached once per holder in onCreateViewHolder and ask the
 * holder for its adapter position only when an event fires, so a recycled row reports the track it
 * now shows. onBindViewHolder only fills in the text and visibility of the row, using the
 * playlist's item and its current-track flag.
 */
package com.SelvoVan;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * One row a track of the playlist: title, description and a mark on the current track. A tap
 * selects the track; a long press opens the track's context menu, whose items reach the
 * activity's onContextItemSelected.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {

    /**
     * Receives the adapter position of the tapped row; it is not called while the holder has no
     * adapter position.
     */
    public interface TrackClickListener {
        void onTrackSelected(int position);
    }

    /**
     * Called while the context menu is being built, with the menu to fill and the adapter position
     * of the long-pressed row.
     */
    public interface TrackContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final TrackClickListener clickListener;
    private final TrackContextMenuListener contextMenuListener;
    /**
     * Not final, so setPlaylist can replace it; it may be null, which getItem, getItemCount and
     * onBindViewHolder treat as no tracks.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, TrackClickListener clickListener, TrackContextMenuListener contextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    /**
     * Replaces the whole data set; notifyDataSetChanged rebinds every visible row, because nothing
     * here compares the old playlist with the new one.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * Null when no playlist is set; otherwise whatever Playlist.getItem returns for the position.
     */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final TrackViewHolder holder = new TrackViewHolder(inflater.inflate(R.layout.playlist_row, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read at click time rather than captured when the holder is made, because the
                // same holder is reused for other positions.
                int position = holder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION && clickListener != null) {
                    clickListener.onTrackSelected(position);
                }
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                // Same lookup as for clicks, so the menu is built for the track the row shows at
                // the moment of the long press.
                int position = holder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION && contextMenuListener != null) {
                    contextMenuListener.onCreateTrackContextMenu(menu, position);
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        AudioItem item = getItem(position);
        String description = item != null ? item.description : null;
        holder.title.setText(item != null ? item.title : null);
        holder.description.setText(description);
        // A null or empty description hides the line with GONE, so the row takes no space for it.
        holder.description.setVisibility(description != null && description.length() > 0 ? View.VISIBLE : View.GONE);
        boolean current = playlist != null && playlist.isCurrent(position);
        // INVISIBLE, unlike GONE, keeps the mark's space, so the row layout does not shift when
        // the current track changes.
        holder.currentMark.setVisibility(current ? View.VISIBLE : View.INVISIBLE);
    }

    static class TrackViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final ImageView currentMark;

        /**
         * Looks up the three child views once, so binding a row does not search its layout again.
         */
        TrackViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.playlist_row_title);
            description = itemView.findViewById(R.id.playlist_row_description);
            currentMark = itemView.findViewById(R.id.playlist_row_current);
        }
    }
}
