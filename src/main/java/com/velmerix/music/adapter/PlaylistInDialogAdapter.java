/*
 * Lists playlists by title in a dialog and reports which row was tapped. setPlaylists replaces the
 * list and refreshes it, bindPlaylist fills each row and tags it with the playlist id, and a tap
 * sends the view and adapter position to the OnItemClickListener if one is set.
 */
package com.velmerix.music.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velmerix.music.R;
import com.velmerix.music.database.entity.Playlist;

import java.util.ArrayList;
import java.util.List;

public class PlaylistInDialogAdapter extends RecyclerView.Adapter {

    private List<Playlist> playlists = new ArrayList<>();

    private OnItemClickListener clickListener;

    public void setOnItemClickListener(OnItemClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * The KEY_ID tag lets a click handler read the playlist id from the tapped view.
     */
    public void bindPlaylist(PlaylistViewHolder playlistHolder, int position) {
        Playlist playlist = playlists.get(position);
        playlistHolder.titleView.setText(playlist.getTitle());
        playlistHolder.itemView.setTag(R.id.KEY_ID, playlist.getId());
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemHolder(parent, viewType);
    }

    public PlaylistViewHolder createItemHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_playlist_in_dialog, parent, false);
        return new PlaylistViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindPlaylist((PlaylistViewHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        return playlists.size();
    }

    /**
     * Null empties the current list in place. Otherwise the caller's list is kept by reference, so
     * later changes to it show after the next refresh.
     */
    public void setPlaylists(List<Playlist> playlists) {
        if (playlists == null) {
            this.playlists.clear();
        } else {
            this.playlists = playlists;
        }
        notifyDataSetChanged();
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    public class PlaylistViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {

        TextView titleView;

        public PlaylistViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.playlist_title);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position is forwarded as getAdapterPosition returns it; a tap with no listener
            // set does nothing.
            if (clickListener != null) {
                clickListener.onItemClick(view, getAdapterPosition());
            }
        }
    }

}
