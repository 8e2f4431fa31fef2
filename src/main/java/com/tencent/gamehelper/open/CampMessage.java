/*
 * Message payload handed to the camp app as an Intent extra, which is why it implements
 * Parcelable. The Parcel constructor reads the fields in the order writeToParcel writes them, and
 * CREATOR lets the receiving side rebuild the object.
 */
package com.tencent.gamehelper.open;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

public class CampMessage implements Parcelable {

    public int type;
    public int scene;
    public String title;
    public String description;
    public String thumb;
    public byte[] thumbData;
    public String uri;
    public String extra;

    /**
     * Field order here must match writeToParcel; reordering either side makes every later field
     * read the wrong data.
     */
    protected CampMessage(Parcel in) {
        type = in.readInt();
        scene = in.readInt();
        title = in.readString();
        description = in.readString();
        thumb = in.readString();
        // createByteArray returns null when a null array was written, so a null thumbData stays
        // null.
        thumbData = in.createByteArray();
        uri = in.readString();
        extra = in.readString();
    }

    public CampMessage() {
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        dest.writeInt(scene);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(thumb);
        dest.writeByteArray(thumbData);
        dest.writeString(uri);
        dest.writeString(extra);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<CampMessage> CREATOR = new Creator<CampMessage>() {
        @Override
        public CampMessage createFromParcel(Parcel in) {
            return new CampMessage(in);
        }

        @Override
        public CampMessage[] newArray(int size) {
            return new CampMessage[size];
        }
    };


    @Override
    public String toString() {
        return "CampMessage{" +
                "type=" + type +
                ", scene=" + scene +
                ", title='" + title + '\'' +
                ", description='" + description + '\'' +
                ", thumb='" + thumb + '\'' +
                ", thumbData=" + Arrays.toString(thumbData) +
                ", uri='" + uri + '\'' +
                ", extra='" + extra + '\'' +
                '}';
    }

    boolean check(){
        return true;
    }
}
