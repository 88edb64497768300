/*
 * Parcelable image source that returns a main image and images looked up by an int id. EMPTY_IMAGE
 * is a shared null object: every URL method returns an empty string, sizes and refresh rates are
 * 0, isEmpty is true and writeToParcel writes nothing. Callers can use it in place of a missing
 * image and test isEmpty instead of null.
 */
package com.talnemex.tv5.data.interfaces;

import android.os.Parcel;
import android.os.Parcelable;
import android.widget.ImageView;

import com.talnemex.baselib.parcelables.IImage;

import java.util.concurrent.TimeUnit;

public interface IImages extends Parcelable {
    IImage EMPTY_IMAGE = new IImage() {

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public String getImageUrl() {
            return "";
        }

        @Override
        public String getImageUrl(int maxWidth, int maxHeight) {
            return "";
        }

        @Override
        public String getImageUrl(int maxWidth, int maxHeight, ImageView.ScaleType scaleTytpe) {
            return "";
        }

        @Override
        public int getOriginalHeight() {
            return 0;
        }

        @Override
        public int getOriginalWidth() {
            return 0;
        }

        @Override
        public int getRefreshRate() {
            return 0;
        }

        @Override
        public int getRefreshRate(TimeUnit unit) {
            return 0;
        }

        @Override
        public String getTemplateUrl() {
            return "";
        }

        @Override
        public boolean isEmpty() {
            return true;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {

        }
    };

    IImage getImage();

    IImage getImageById(int id);

}
