package com.velmerix.music.database.entity;

/**
 * A row of the favorite_songs table; getName() gives the song id.
 */
public class SongRef {
    private int id;
    private final String songId;

    public SongRef(String songId) {
        this.songId = songId;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return songId;
    }
}
