/*
 * An immutable id and name pair, not Parcelable; getTitle returns the name field.
 */
package com.velmerix.music.model;

/**
 * A genre as MediaStore lists it.
 */
public class Genre {
    private final String id;
    private final String name;

    public Genre(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return name;
    }
}
