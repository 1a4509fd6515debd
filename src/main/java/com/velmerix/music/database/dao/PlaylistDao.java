package com.velmerix.music.database.dao;

import androidx.lifecycle.LiveData;

import com.velmerix.music.database.entity.Playlist;

import java.util.List;

/**
 * Saved playlists; deleting one removes its songs through the foreign key cascade.
 */
public interface PlaylistDao {
    LiveData<List<Playlist>> observePlaylists();

    long insertPlaylist(Playlist playlist);

    void deletePlaylist(int id);
}
