/*
 * Binds each position of a Playlist to a row inflated from the given layout, showing that item's
 * title and description and marking the current track. The playlist may be null, which shows no
 * rows. setPlaylist swaps it without notifying, so the caller must call a notify method
 * afterwards. Listeners are set once per holder and read the holder's position when the event
 * fires, so a reused holder reports the row it shows now.
 */
package com.fensaDex;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist: title and description, the current track in bold. A tap goes to the
 * screen's click listener; a long press raises the row's context menu, which the screen fills.
 */
class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    interface ItemClickListener {
        void onTrackItemClick(int position);
    }

    interface ItemContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ItemContextMenuListener contextMenuListener;
    /**
     * Must hold TextViews with the ids title and description, because RowHolder finds them there.
     */
    private final int rowLayoutRes;
    private Playlist playlist;

    PlaylistAdapter(Context context, ItemClickListener clickListener, ItemContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RowHolder holder = new RowHolder(inflater.inflate(rowLayoutRes, parent, false));
        // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the row is being removed,
        // and it is passed on unchecked.
        holder.itemView.setOnClickListener(view -> clickListener.onTrackItemClick(holder.getAdapterPosition()));
        holder.itemView.setOnCreateContextMenuListener((menu, view, menuInfo) ->
                contextMenuListener.onCreateTrackContextMenu(menu, holder.getAdapterPosition()));
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.title.setText(item != null ? item.title : "");
        holder.description.setText(item != null ? item.description : "");
        // Rows are reused, so both branches set the typeface and activated state, and a holder
        // that showed the current track is reset when it binds another.
        boolean current = position == playlist.getCurrentIndex();
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.itemView.setActivated(current);
    }

    static final class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.title);
            description = (TextView) row.findViewById(R.id.description);
        }
    }
}
