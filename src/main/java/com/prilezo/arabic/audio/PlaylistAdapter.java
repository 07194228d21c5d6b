/*
 * Shows a Playlist as rows in a RecyclerView. onCreateViewHolder inflates a row, and the holder
 * registers itself for clicks and long presses on that row. onBindViewHolder fills the row for its
 * position. Clicks and context-menu requests go to the two listeners given at construction, with
 * the row's current adapter position. setPlaylist swaps in a new playlist and redraws the rows. A
 * null playlist gives an empty list.
 */
package com.prilezo.arabic.audio;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The audio screen's track list: a row per track with its title and description, the current
 * track marked. A click plays the row's track; a long press opens the track's context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {

    public interface TrackClickListener {
        void onTrackClick(int position);
    }

    public interface TrackContextMenuListener {
        void onTrackContextMenu(ContextMenu menu, int position);
    }

    /**
     * May be null, which getItemCount counts as zero rows. It is package-private, so it can be
     * read or replaced without setPlaylist's redraw.
     */
    Playlist playlist;
    private final LayoutInflater inflater;
    private final TrackClickListener clickListener;
    private final TrackContextMenuListener contextMenuListener;

    public PlaylistAdapter(Context context, TrackClickListener clickListener,
                           TrackContextMenuListener contextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Nothing is compared with the old playlist, so every row is rebound.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackViewHolder(inflater.inflate(R.layout.audio_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        // A track with a null or empty title shows its URI instead, e.g. title "" and uri
        // "lesson1.wav" show "lesson1.wav".
        holder.title.setText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
        holder.description.setText(item.description);
        // GONE drops the empty description's space from the row.
        holder.description.setVisibility(item.description != null && item.description.length() > 0 ? View.VISIBLE : View.GONE);
        boolean current = playlist.isCurrentIndex(position);
        // INVISIBLE, unlike GONE above, keeps the marker's space in rows that are not current.
        holder.current.setVisibility(current ? View.VISIBLE : View.INVISIBLE);
        // Both cases are set because holders are reused, so a row that was once the current track
        // would otherwise stay bold.
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
    }

    final class TrackViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {

        final TextView title;
        final TextView description;
        final ImageView current;

        TrackViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.track_row_title);
            description = itemView.findViewById(R.id.track_row_description);
            current = itemView.findViewById(R.id.track_current);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // The position is read at click time, so a row that has moved since it was bound
            // reports its present index.
            clickListener.onTrackClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            contextMenuListener.onTrackContextMenu(menu, getAdapterPosition());
        }
    }
}
