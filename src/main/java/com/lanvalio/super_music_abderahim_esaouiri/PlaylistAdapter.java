/*
 * Binds a Playlist to a RecyclerView. getItemCount and onBindViewHolder read the playlist field.
 * onCreateViewHolder wires each new row's tap and long press once, and looks up the row's position
 * only when the event fires, because recycled rows change position. The hosting screen supplies
 * both listeners and the row layout, and calls setPlaylist to swap the list. While the playlist is
 * null the count is 0, so no row is bound and no menu is built; that is why binding and the menu
 * code read the field without a null check.
 */
package com.lanvalio.super_music_abderahim_esaouiri;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A screen's playlist as a list: one row a track showing its title (the row layout's
 * android:id/text1), the current track marked as activated and bold. A tap selects the track and a
 * long press asks the screen for the row's context menu, whose item ids are the row index. A
 * downloadable track's menu gets the cache and playback items first, groups 11 to 19.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {
    public interface OnTrackSelectedListener {
        void onTrackSelected(int position);
    }

    public interface OnTrackContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    /**
     * Holds the row's title view, found once per inflated row rather than on each bind.
     */
    static class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;

        RowHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(android.R.id.text1);
        }
    }

    /** The labels of groups 11 to 19, which the screens' onContextItemSelected handles. */
    private static final int[] CACHE_MENU_LABELS = {R.string.audio_context_menu_download_and_play,
            R.string.audio_context_menu_download, R.string.audio_context_menu_cancel_download,
            R.string.audio_context_menu_play, R.string.audio_context_menu_play_now,
            R.string.audio_context_menu_pause, R.string.audio_context_menu_stop,
            R.string.audio_context_menu_restart, R.string.audio_context_menu_delete_download};

    private final LayoutInflater inflater;
    private final OnTrackSelectedListener selectedListener;
    private final OnTrackContextMenuListener contextMenuListener;
    /**
     * The row layout must contain a TextView with android:id/text1, or title is null and binding
     * throws on setText.
     */
    private final int rowLayoutResId;
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnTrackSelectedListener selectedListener,
            OnTrackContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutResId) {
        this.inflater = LayoutInflater.from(context);
        this.selectedListener = selectedListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutResId = rowLayoutResId;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * Null when no playlist is set; otherwise the position goes straight to Playlist.getItem.
     */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final RowHolder holder = new RowHolder(inflater.inflate(rowLayoutResId, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read at click time: NO_POSITION means the row is leaving or its data changed
                // before layout, so the tap is dropped.
                int position = holder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    selectedListener.onTrackSelected(position);
                }
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                int position = holder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    // A live stream is never downloadable.
                    if (playlist.getItem(position).isDownloadable()) {
                        for (int i = 0; i < CACHE_MENU_LABELS.length; ++i) {
                            // Group 11 + i names the action and the item id carries the row index.
                            // For row 5, i = 0 adds group 11 with item id 5 and the
                            // download_and_play label, and i = 8 adds group 19 with
                            // delete_download.
                            menu.add(11 + i, position, 0, CACHE_MENU_LABELS[i]);
                        }
                    }
                    // Called after the cache items are added, so the screen's own items follow
                    // them.
                    contextMenuListener.onCreateTrackContextMenu(menu, position);
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // The current track is drawn bold with its row activated. Every other row is set back to
        // normal and not activated, since a recycled row may still carry the old current track's
        // style.
        boolean current = playlist.isCurrentIndex(position);
        holder.title.setText(playlist.getItem(position).title);
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.itemView.setActivated(current);
    }
}
