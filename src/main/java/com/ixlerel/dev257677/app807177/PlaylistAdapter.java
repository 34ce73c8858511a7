/*
 * Shows a Playlist as RecyclerView rows built from a row layout that the caller chooses, and
 * passes taps and context-menu requests to two listeners as adapter positions. The playlist may be
 * null or replaced through setPlaylist, which rebinds every row. getItemCount and getItem treat
 * null as empty. onBindViewHolder reads the playlist directly, so it depends on a count of zero to
 * stop RecyclerView from binding without one. Each bound row is marked activated when its index is
 * the playlist's current one.
 */
package com.ixlerel.dev257677.app807177;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView titleView;
        final TextView descriptionView;

        ViewHolder(View itemView) {
            super(itemView);
            // A row layout without row_description leaves this field null, which onBindViewHolder
            // checks before use.
            titleView = (TextView) itemView.findViewById(R.id.row_title);
            descriptionView = (TextView) itemView.findViewById(R.id.row_description);
        }
    }

    private final LayoutInflater inflater;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayoutRes;
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener itemClickListener,
            ContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The whole list may differ from the old one, so every row is invalidated rather than a
        // range.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final ViewHolder holder = new ViewHolder(inflater.inflate(rowLayoutRes, parent, false));
        // The listeners are attached once per holder, not on each bind, and read
        // getAdapterPosition at event time so a moved row reports its current index. A row pending
        // removal reports -1 (NO_POSITION), and the listeners receive that value unchecked.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                itemClickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                contextMenuListener.onCreateContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        String description = item.description;
        // A null or empty title falls back to the uri, e.g. title "" with uri "a.mp3" shows
        // "a.mp3".
        holder.titleView.setText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
        if (holder.descriptionView != null) {
            holder.descriptionView.setText(description);
            // GONE rather than INVISIBLE, so an empty description takes no space in the row.
            holder.descriptionView.setVisibility(description != null && description.length() > 0
                    ? View.VISIBLE : View.GONE);
        }
        // This is set on every bind, so a recycled holder loses the activated mark when it is
        // reused for a row that is not current.
        holder.itemView.setActivated(playlist.isCurrentIndex(position));
    }
}
