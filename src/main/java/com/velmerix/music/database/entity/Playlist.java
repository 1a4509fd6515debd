/*
 * A saved playlist: a title plus the database row id, which stays 0 until setId is called. It is
 * Parcelable so it can travel in a Bundle or Intent, and writeToParcel and the Parcel constructor
 * must use the same field order.
 */
package com.velmerix.music.database.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A row of the playlists table: a saved playlist.
 */
public class Playlist implements Parcelable {
    private int id;
    private final String title;

    public Playlist(String title) {
        this.title = title;
    }

    /**
     * Reads the title first and the id second, matching writeToParcel; the title read happens
     * inside this(...), before id is assigned.
     */
    protected Playlist(Parcel in) {
        this(in.readString());
        id = in.readInt();
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeInt(id);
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
