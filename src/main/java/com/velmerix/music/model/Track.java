/*
 * An immutable, Parcelable record of an id, an art path, a title, an artist and a song count. The
 * picker dialog passes getId() to PlaylistRepository.addAlbumToPlaylist together with a sort mode.
 * The Parcel holds the five strings in constructor order.
 */
package com.velmerix.music.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An album as MediaStore lists it.
 */
public class Track implements Parcelable {
    private final String id;
    private final String albumArtPath;
    private final String title;
    private final String artist;
    /**
     * The song count is stored as text and is only carried through the Parcel, since no getter
     * returns it.
     */
    private final String numberOfSongs;

    public Track(String id, String albumArtPath, String title, String artist, String numberOfSongs) {
        this.id = id;
        this.albumArtPath = albumArtPath;
        this.title = title;
        this.artist = artist;
        this.numberOfSongs = numberOfSongs;
    }

    /**
     * The reads follow writeToParcel's order: id, albumArtPath, title, artist, numberOfSongs.
     */
    protected Track(Parcel in) {
        this(in.readString(), in.readString(), in.readString(), in.readString(), in.readString());
    }

    public String getId() {
        return id;
    }

    public String getAlbumArtPath() {
        return albumArtPath;
    }

    public String getTitle() {
        return title;
    }

    public String getArtist() {
        return artist;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(albumArtPath);
        dest.writeString(title);
        dest.writeString(artist);
        dest.writeString(numberOfSongs);
    }

    public static final Creator<Track> CREATOR = new Creator<Track>() {
        @Override
        public Track createFromParcel(Parcel in) {
            return new Track(in);
        }

        @Override
        public Track[] newArray(int size) {
            return new Track[size];
        }
    };
}
