/*
 * One song of the saved queue, with the row id, the song id, the display texts and the album
 * artist. songId, title and artist can be changed in place, while the album fields are fixed at
 * construction. A Parcel holds the six strings in constructor order and then the id, so
 * writeToParcel and the Parcel constructor must change together.
 */
package com.velmerix.music.database.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A row of the now_playing table: one song of the saved queue. The album artist is kept in the
 * extra_shuffle column.
 */
public class Song implements Parcelable {
    private int id;
    private String songId;
    private String title;
    private final String albumId;
    private final String album;
    private String artist;
    private final String albumArtist;

    public Song(String songId, String title, String albumId, String album, String artist, String albumArtist) {
        this.songId = songId;
        this.title = title;
        this.albumId = albumId;
        this.album = album;
        this.artist = artist;
        this.albumArtist = albumArtist;
    }

    /**
     * The six reads fill the constructor's parameters in order (songId, title, albumId, album,
     * artist, albumArtist), and id comes last, exactly as writeToParcel writes them.
     */
    protected Song(Parcel in) {
        this(in.readString(), in.readString(), in.readString(), in.readString(), in.readString(), in.readString());
        id = in.readInt();
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * The picker dialog calls substring(10) on this value, so an id shorter than 10 characters
     * makes that call throw StringIndexOutOfBoundsException.
     */
    public String getSongId() {
        return songId;
    }

    public void setSongId(String songId) {
        this.songId = songId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getAlbumId() {
        return albumId;
    }

    public String getAlbum() {
        return album;
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public String getAlbumArtist() {
        return albumArtist;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(songId);
        dest.writeString(title);
        dest.writeString(albumId);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(albumArtist);
        dest.writeInt(id);
    }

    public static final Creator<Song> CREATOR = new Creator<Song>() {
        @Override
        public Song createFromParcel(Parcel in) {
            return new Song(in);
        }

        @Override
        public Song[] newArray(int size) {
            return new Song[size];
        }
    };
}
