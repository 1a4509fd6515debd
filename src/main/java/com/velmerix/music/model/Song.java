/*
 * An immutable, Parcelable song record with a string id, display texts and an optional track
 * number. The picker dialog uses getId() directly as the PlaylistSong song id, with no prefix
 * removed. The track number is kept as text and is only parsed when it is asked for, so a missing
 * or malformed value costs nothing until getTrackNumber runs.
 */
package com.velmerix.music.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A song as MediaStore lists it.
 */
public class Song implements Parcelable {
    private final String id;
    private final String title;
    private final String albumId;
    private final String album;
    private final String artist;
    private final String trackNumber;

    /**
     * Leaves trackNumber null, so getTrackNumber returns 0 for songs built this way.
     */
    public Song(String id, String title, String albumId, String album, String artist) {
        this(id, title, albumId, album, artist, null);
    }

    public Song(String id, String title, String albumId, String album, String artist, String trackNumber) {
        this.id = id;
        this.title = title;
        this.albumId = albumId;
        this.album = album;
        this.artist = artist;
        this.trackNumber = trackNumber;
    }

    protected Song(Parcel in) {
        this(in.readString(), in.readString(), in.readString(), in.readString(), in.readString(), in.readString());
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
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

    /**
     * Integer.parseInt throws NumberFormatException on null as well as on bad text, so null gives
     * 0, "3/12" gives 0, "07" gives 7 and "-2" gives -2.
     */
    public int getTrackNumber() {
        try {
            return Integer.parseInt(trackNumber);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(title);
        dest.writeString(albumId);
        dest.writeString(album);
        dest.writeString(artist);
        // trackNumber may be null; Parcel.writeString accepts null and readString returns it as
        // null, so the Parcel constructor restores it unchanged.
        dest.writeString(trackNumber);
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
