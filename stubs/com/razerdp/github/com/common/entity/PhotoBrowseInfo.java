// Stand-in for the moments library's photo browse entity (razerdp friend-circle common entities),
// written from its callers: the urls to browse and the position to start at; parcelable so it
// travels in an Intent. The tiles' on-screen rects (the library's zoom-in animation) are not kept:
// nothing here reads them.
package com.razerdp.github.com.common.entity;

import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class PhotoBrowseInfo implements Parcelable {

    private final ArrayList<String> photoUrls;
    private final int currentPhotoPosition;

    private PhotoBrowseInfo(List<String> photoUrls, int currentPhotoPosition) {
        this.photoUrls = new ArrayList<>(photoUrls);
        this.currentPhotoPosition = currentPhotoPosition;
    }

    public static PhotoBrowseInfo create(List<String> photoUrls, List<Rect> viewLocalRects, int currentPhotoPosition) {
        return new PhotoBrowseInfo(photoUrls, currentPhotoPosition);
    }

    public List<String> getPhotoUrls() {
        return photoUrls;
    }

    public int getCurrentPhotoPosition() {
        return currentPhotoPosition;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStringList(photoUrls);
        dest.writeInt(currentPhotoPosition);
    }

    public static final Creator<PhotoBrowseInfo> CREATOR = new Creator<PhotoBrowseInfo>() {
        @Override
        public PhotoBrowseInfo createFromParcel(Parcel in) {
            return new PhotoBrowseInfo(in.createStringArrayList(), in.readInt());
        }

        @Override
        public PhotoBrowseInfo[] newArray(int size) {
            return new PhotoBrowseInfo[size];
        }
    };
}
