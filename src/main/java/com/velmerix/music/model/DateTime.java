/*
 * Holds a date and time as six separate int fields, with no validation or normalisation, so any
 * value the caller passes, such as month 13, is kept as is. The object is immutable and
 * Parcelable. writeToParcel writes year, month, day, hour, minute and second in that order, and
 * the Parcel constructor reads them back in the same order.
 */
package com.velmerix.music.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A point in time split into its calendar fields.
 */
public class DateTime implements Parcelable {
    private final int year;
    private final int month;
    private final int day;
    private final int hour;
    private final int minute;
    private final int second;

    public DateTime(int year, int month, int day, int hour, int minute, int second) {
        this.year = year;
        this.month = month;
        this.day = day;
        this.hour = hour;
        this.minute = minute;
        this.second = second;
    }

    /**
     * Each readInt fills the next constructor parameter, because arguments are evaluated left to
     * right, so year comes first and second comes last.
     */
    protected DateTime(Parcel in) {
        this(in.readInt(), in.readInt(), in.readInt(), in.readInt(), in.readInt(), in.readInt());
    }

    public int getYear() {
        return year;
    }

    public int getMonth() {
        return month;
    }

    public int getDay() {
        return day;
    }

    public int getHour() {
        return hour;
    }

    public int getMinute() {
        return minute;
    }

    public int getSecond() {
        return second;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(year);
        dest.writeInt(month);
        dest.writeInt(day);
        dest.writeInt(hour);
        dest.writeInt(minute);
        dest.writeInt(second);
    }

    public static final Creator<DateTime> CREATOR = new Creator<DateTime>() {
        @Override
        public DateTime createFromParcel(Parcel in) {
            return new DateTime(in);
        }

        @Override
        public DateTime[] newArray(int size) {
            return new DateTime[size];
        }
    };
}
