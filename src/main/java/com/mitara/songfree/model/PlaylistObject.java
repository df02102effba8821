/*
 * Describes a playlist by id, title, user, image and video count, with getters, setters and
 * Parcelable support. The Parcel constructor and writeToParcel must agree on the field order: four
 * strings, then the int.
 */
package com.mitara.songfree.model;

import android.os.Parcel;
import android.os.Parcelable;

public class PlaylistObject implements Parcelable {

    /**
     * The string fields start out empty, so a default-constructed object returns no null strings
     * until a setter or a Parcel read replaces them.
     */
    public String id = "";
    public String title = "";
    public String user = "";
    public String image = "";
    public int videoCount;

    public PlaylistObject() {
    }

    public PlaylistObject(Parcel in) {
        // The fields are read as id, title, user, image and then videoCount, which is the order
        // writeToParcel uses. A new field has to go in at the same place on both sides.
        id = in.readString();
        title = in.readString();
        user = in.readString();
        image = in.readString();
        videoCount = in.readInt();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public int getVideoCount() {
        return videoCount;
    }

    public void setVideoCount(int videoCount) {
        this.videoCount = videoCount;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(title);
        dest.writeString(user);
        dest.writeString(image);
        dest.writeInt(videoCount);
    }

    public static final Creator<PlaylistObject> CREATOR = new Creator<PlaylistObject>() {
        @Override
        public PlaylistObject createFromParcel(Parcel in) {
            return new PlaylistObject(in);
        }

        @Override
        public PlaylistObject[] newArray(int size) {
            return new PlaylistObject[size];
        }
    };
}
