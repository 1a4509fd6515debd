/*
 * One song stored in a saved playlist, holding the playlist it belongs to and copies of the song's
 * id, title, album and artist. The picker dialog builds these with playlistId taken from the
 * clicked row's tag. Only id and playlistId can change after construction. A Parcel holds
 * playlistId first, then the five strings, then id, and both parcel methods must keep that order.
 */
package com.velmerix.music.database.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A row of the playlist_songs table: one song of a saved playlist.
 */
public class PlaylistSong implements Parcelable {
    private int id;
    private int playlistId;
    private final String songId;
    private final String title;
    private final String albumId;
    private final String album;
    private final String artist;

    public PlaylistSong(int playlistId, String songId, String title, String albumId, String album, String artist) {
        this.playlistId = playlistId;
        this.songId = songId;
        this.title = title;
        this.albumId = albumId;
        this.album = album;
        this.artist = artist;
    }

    /**
     * Java evaluates the arguments left to right, so the five readString calls consume the strings
     * in the order writeToParcel wrote them; id is read last because it was written last.
     */
    protected PlaylistSong(Parcel in) {
        this(in.readInt(), in.readString(), in.readString(), in.readString(), in.readString(), in.readString());
        id = in.readInt();
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getPlaylistId() {
        return playlistId;
    }

    /**
     * This is mutable, unlike the song fields, so a built row can be moved to another playlist id
     * before it is stored.
     */
    public void setPlaylistId(int playlistId) {
        this.playlistId = playlistId;
    }

    public String getSongId() {
        return songId;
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

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(playlistId);
        dest.writeString(songId);
        dest.writeString(title);
        dest.writeString(albumId);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeInt(id);
    }

    public static final Creator<PlaylistSong> CREATOR = new Creator<PlaylistSong>() {
        @Override
        public PlaylistSong createFromParcel(Parcel in) {
            return new PlaylistSong(in);
        }

        @Override
        public PlaylistSong[] newArray(int size) {
            return new PlaylistSong[size];
        }
    };
}
