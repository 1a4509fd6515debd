/*
 * A folder, as a display title plus a path, immutable and Parcelable. The picker dialog passes
 * getPath() to PlaylistRepository.addFolderToPlaylist, so the path is the value that selects the
 * songs. The Parcel holds the title and then the path.
 */
package com.velmerix.music.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A folder holding songs: its name and its path.
 */
public class FileItem implements Parcelable {
    private final String title;
    private final String path;

    public FileItem(String title, String path) {
        this.title = title;
        this.path = path;
    }

    protected FileItem(Parcel in) {
        this(in.readString(), in.readString());
    }

    public String getTitle() {
        return title;
    }

    public String getPath() {
        return path;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(path);
    }

    public static final Creator<FileItem> CREATOR = new Creator<FileItem>() {
        @Override
        public FileItem createFromParcel(Parcel in) {
            return new FileItem(in);
        }

        @Override
        public FileItem[] newArray(int size) {
            return new FileItem[size];
        }
    };
}
