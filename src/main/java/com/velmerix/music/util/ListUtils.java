package com.velmerix.music.util;

import java.util.List;

public class ListUtils {

    /**
     * Takes the item at from out of the list and puts it back at to; the items between shift by
     * one.
     */
    public static <T> void move(List<T> list, int from, int to) {
        list.add(to, list.remove(from));
    }
}
