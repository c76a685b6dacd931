/*
 * Binds a Playlist to a RecyclerView. getItemCount and onBindViewHolder read the playlist field,
 * and each ViewHolder routes its row's tap and long press back to the adapter's two listeners.
 * setPlaylist swaps the list and redraws every row. A row's title and activated state come only
 * from the playlist at bind time, so a new current track shows only once the row is bound again,
 * for example after setPlaylist.
 */
package syvito.somaligabay;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows one row per track of a playlist, inflated from the row layout the screen passes. A tap
 * goes to the ItemClickListener, a long press fills the context menu through the
 * ContextMenuListener; both get the row position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayoutResId;
    /**
     * Not final, because setPlaylist replaces it. It may be null, in which case the list shows no
     * rows.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener itemClickListener,
            ContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutResId) {
        this.inflater = LayoutInflater.from(context);
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutResId = rowLayoutResId;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds all rows, which also refreshes which row is shown activated.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        // Returns null instead of throwing when the playlist is null or the index is outside it,
        // so a caller holding an old position gets null.
        return playlist != null && playlist.isValidIndex(position) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(rowLayoutResId, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // There is no bounds or null check here: RecyclerView binds only positions below
        // getItemCount, which is 0 while the playlist is null.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        // The row of the track being played is shown activated.
        holder.itemView.setActivated(playlist.isCurrentIndex(position));
    }

    class ViewHolder extends RecyclerView.ViewHolder
        implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;

        ViewHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.audio_list_row_title);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // NO_POSITION comes back while the row's position is not known, for example after
            // notifyDataSetChanged and before the next layout. Such a tap is dropped instead of
            // passing -1 on.
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION && itemClickListener != null) {
                itemClickListener.onItemClick(position);
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            // Same guard as onClick. When it fails, nothing is added here and the menu stays
            // empty.
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION && contextMenuListener != null) {
                contextMenuListener.onCreateContextMenu(menu, position);
            }
        }
    }
}
