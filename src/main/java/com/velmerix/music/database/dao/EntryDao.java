/*
 * Declares reads and writes of PlaylistSong entries: bulk, single, paged and observed as LiveData.
 * This interface does not fix the size or order of a page.
 */
package com.velmerix.music.database.dao;

import androidx.lifecycle.LiveData;

import com.velmerix.music.database.entity.PlaylistSong;

import java.util.List;

public interface EntryDao {
    void insertAll(List<PlaylistSong> entries);

    void replaceAll(List<PlaylistSong> entries);

    List<PlaylistSong> getPage(int page);

    LiveData<List<PlaylistSong>> observePage(int page);

    void insert(PlaylistSong entry);

    List<PlaylistSong> getAll();

    /**
     * Deletes these entries by their row ids.
     */
    void delete(List<PlaylistSong> entries);
}
