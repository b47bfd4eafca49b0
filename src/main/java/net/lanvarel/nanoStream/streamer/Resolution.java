/*
 * Width and height pair that can travel through an Android Parcel: writeToParcel packs both into
 * one two-element int array, and the private Parcel constructor, reached via CREATOR, reads them
 * back in the same order.
 */
package net.lanvarel.nanoStream.streamer;

import android.os.Parcel;
import android.os.Parcelable;

public class Resolution implements Parcelable {
    public int w;
    public int h;

    public Resolution(int width, int height) {
        this.w = width;
        this.h = height;
    }

    public Resolution() {
        this.w = 0;
        this.h = 0;
    }

    public int getWidth() {
        return w;
    }

    public int getHeight() {
        return h;
    }

    @Override
    public String toString() {
        // Formats as width x height, e.g. 1280 by 720 gives "1280x720".
        return "" + w + "x" + h;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeIntArray(new int[]{w, h});
    }

    private Resolution(Parcel in) {
        // The array length must match the two ints written by writeToParcel.
        int data[] = new int[2];
        in.readIntArray(data);
        this.w = data[0];
        this.h = data[1];
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public Resolution createFromParcel(Parcel src) {
            return new Resolution(src);
        }

        @Override
        public Resolution[] newArray(int size) {
            return new Resolution[size];
        }
    };
}
