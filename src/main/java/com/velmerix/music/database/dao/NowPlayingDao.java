package com.velmerix.music.database.dao;

import androidx.lifecycle.LiveData;

import com.velmerix.music.database.entity.Song;

import java.util.List;

/**
 * Declares bulk writing, clearing and observed listing of Song rows, implemented over now_playing
 * by NowPlayingDaoImpl.
 */
public interface NowPlayingDao {
    void replaceAll(List<Song> songs);

    void deleteAll();

    LiveData<List<Song>> getAll();
}
