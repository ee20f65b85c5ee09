package com.ik.quranlib.downloader;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A file of a download: its name or source URL and its length in bytes. It travels in the
 * service's broadcasts, so it is Parcelable.
 */
public class FileModel implements Parcelable {

    public static final Creator<FileModel> CREATOR = new Creator<FileModel>() {
        @Override
        public FileModel createFromParcel(Parcel in) {
            return new FileModel(in.readString(), in.readLong());
        }

        @Override
        public FileModel[] newArray(int size) {
            return new FileModel[size];
        }
    };

    private final String name;
    public final long size;

    public FileModel(String name, long size) {
        this.name = name;
        this.size = size;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeLong(size);
    }

    @Override
    public String toString() {
        return name + " (" + size + " bytes)";
    }
}
