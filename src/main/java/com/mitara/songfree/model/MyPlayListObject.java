/*
 * Holds one saved playlist's id, name and video count, and turns it into a Parcel and back so it
 * can travel in intents and bundles. The Parcel constructor reads the fields in the same order
 * that writeToParcel writes them.
 */
package com.mitara.songfree.model;

import android.os.Parcel;
import android.os.Parcelable;

public class MyPlayListObject implements Parcelable {

    public long id;
    public String name = "";
    public int videoCount;

    public MyPlayListObject(long id, String name, int videoCount) {
        this.id = id;
        this.name = name;
        this.videoCount = videoCount;
    }

    public MyPlayListObject(Parcel in) {
        // Reads a long, then a string, then an int, in exactly the order writeToParcel uses;
        // changing one side without the other misreads every later field.
        this(in.readLong(), in.readString(), in.readInt());
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getVideoCount() {
        return videoCount;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(name);
        dest.writeInt(videoCount);
    }

    public static final Creator<MyPlayListObject> CREATOR = new Creator<MyPlayListObject>() {
        @Override
        public MyPlayListObject createFromParcel(Parcel in) {
            return new MyPlayListObject(in);
        }

        @Override
        public MyPlayListObject[] newArray(int size) {
            return new MyPlayListObject[size];
        }
    };
}
