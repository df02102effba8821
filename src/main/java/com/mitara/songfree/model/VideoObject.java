/*
 * Carries one video's id, title, user, image, date, duration and view count between screens and
 * the player, as a Parcelable. ApiEndpoints copies the same seven fields to and from JSON when it
 * stores the playing queue.
 */
package com.mitara.songfree.model;

import android.os.Parcel;
import android.os.Parcelable;

public class VideoObject implements Parcelable {

    /**
     * Strings default to empty and numbers to zero, so an object built with the no-argument
     * constructor and only partly filled in still has no null string fields.
     */
    public String id = "";
    public String title = "";
    public String user = "";
    public String image = "";
    public String date = "";
    /**
     * duration is an int and views is a long, and each is written and read with the matching
     * Parcel call, so changing a type means changing both methods.
     */
    public int duration;
    public long views;

    public VideoObject() {
    }

    public VideoObject(Parcel in) {
        // Five strings come first, then the int duration, then the long views, which is the order
        // writeToParcel writes them. A Parcel stores no field names, so the positions must match.
        id = in.readString();
        title = in.readString();
        user = in.readString();
        image = in.readString();
        date = in.readString();
        duration = in.readInt();
        views = in.readLong();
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

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public long getViews() {
        return views;
    }

    public void setViews(long views) {
        this.views = views;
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
        dest.writeString(date);
        dest.writeInt(duration);
        dest.writeLong(views);
    }

    public static final Creator<VideoObject> CREATOR = new Creator<VideoObject>() {
        @Override
        public VideoObject createFromParcel(Parcel in) {
            return new VideoObject(in);
        }

        @Override
        public VideoObject[] newArray(int size) {
            return new VideoObject[size];
        }
    };
}
