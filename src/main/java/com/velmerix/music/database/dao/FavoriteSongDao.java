package com.velmerix.music.database.dao;

import androidx.lifecycle.LiveData;

import com.velmerix.music.database.entity.SongRef;

import java.util.List;

/**
 * Declares adding, removing and observing favourite songs by song id, implemented over
 * favorite_songs by FavoriteSongDaoImpl.
 */
public interface FavoriteSongDao {
    void insert(SongRef song);

    void deleteBySongId(String id);

    LiveData<List<SongRef>> getAll();

    void deleteAll();
}
