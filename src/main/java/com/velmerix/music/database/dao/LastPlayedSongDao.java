package com.velmerix.music.database.dao;

import androidx.lifecycle.LiveData;

import com.velmerix.music.database.entity.ArtistRef;

import java.util.List;

/**
 * Declares insert, delete by song id and observed listing of ArtistRef entries, implemented by
 * LastPlayedSongDaoImpl.
 */
public interface LastPlayedSongDao {
    void insert(ArtistRef artist);

    void deleteBySongId(String id);

    LiveData<List<ArtistRef>> getAll();
}
