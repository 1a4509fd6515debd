package com.velmerix.music.database.entity;

/**
 * A row of the last_played_songs table (play history); getName() gives the song id.
 */
public class ArtistRef {
    private int id;
    private final String songId;

    public ArtistRef(String songId) {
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
