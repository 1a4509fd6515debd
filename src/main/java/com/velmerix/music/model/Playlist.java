/*
 * An immutable, Parcelable record of an id, a name and two count texts. The picker dialog casts
 * its item to this type for purpose 3 and passes getId() to
 * PlaylistRepository.addArtistToPlaylist. The Parcel holds id, name, numTracksText and
 * numAlbumsText, in that order.
 */
package com.velmerix.music.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An artist as MediaStore lists it, with the texts for its number of songs and of albums.
 */
public class Playlist implements Parcelable {
    private final String id;
    private final String name;
    /**
     * Both counts are kept as ready-made display strings, and no numeric form of them is stored.
     */
    private final String numTracksText;
    private final String numAlbumsText;

    public Playlist(String id, String name, String numTracksText, String numAlbumsText) {
        this.id = id;
        this.name = name;
        this.numTracksText = numTracksText;
        this.numAlbumsText = numAlbumsText;
    }

    protected Playlist(Parcel in) {
        this(in.readString(), in.readString(), in.readString(), in.readString());
    }

    public String getId() {
        return id;
    }

    /**
     * Returns the name field; there is no getName.
     */
    public String getTitle() {
        return name;
    }

    public String getNumTracksText() {
        return numTracksText;
    }

    public String getNumAlbumsText() {
        return numAlbumsText;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(numTracksText);
        dest.writeString(numAlbumsText);
    }

    public static final Creator<Playlist> CREATOR = new Creator<Playlist>() {
        @Override
        public Playlist createFromParcel(Parcel in) {
            return new Playlist(in);
        }

        @Override
        public Playlist[] newArray(int size) {
            return new Playlist[size];
        }
    };
}
