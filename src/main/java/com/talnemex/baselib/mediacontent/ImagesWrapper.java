/*
 * Wraps several alternative images behind one IImage and picks the one whose width-to-height ratio
 * is closest to the size requested. The choice is stored in currentIndex, so the size-free getters
 * return whichever image was last matched, or the random starting image if none was matched yet.
 * The wrapper is parcelled as the image list followed by the current index.
 */
package com.talnemex.baselib.mediacontent;

import android.os.Parcel;
import android.os.Parcelable;
import android.widget.ImageView;

import com.talnemex.baselib.parcelables.IImage;
import com.talnemex.utils.StdRandom;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Chooses the image that best matches the requested proportions
 */
public class ImagesWrapper implements IImage, Serializable {
    public static final Parcelable.Creator<ImagesWrapper> CREATOR = new Parcelable.Creator<ImagesWrapper>() {
        @Override
        public ImagesWrapper createFromParcel(Parcel in) {
            return new ImagesWrapper(in);
        }

        @Override
        public ImagesWrapper[] newArray(int size) {
            return new ImagesWrapper[size];
        }
    };
    /**
     * Candidate images; every getter indexes into this list through currentIndex.
     */
    ArrayList<IImage> images = new ArrayList<>();
    /**
     * Index of the image the getters delegate to. It is set randomly at construction and updated
     * by findImageBySize.
     */
    int currentIndex;

    public ImagesWrapper(List<? extends IImage> imageList) {
        images.addAll(imageList);
        // The starting image is picked at random from the list, so two wrappers over the same
        // images may show different ones until a size is requested.
        currentIndex = StdRandom.uniform(imageList.size());
    }

    public ImagesWrapper(Parcel in) {
        // Reads in the same order writeToParcel writes: the list, then the index.
        in.readList(images, ImagesWrapper.class.getClassLoader());
        currentIndex = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeList(images);
        dest.writeInt(currentIndex);
    }

    private float aspectDiff(int index, float aspectRatio) {
        IImage iImage = images.get(index);
        // An image with zero height scores Float.MAX_VALUE, so it loses to any image whose ratio
        // can be measured.
        if (iImage.getOriginalHeight() == 0) {
            return Float.MAX_VALUE;
        }
        return Math.abs(aspectRatio - iImage.getOriginalWidth() * 1.f / iImage.getOriginalHeight());
    }

    private IImage getCurrentImage() {
        return images.get(currentIndex);
    }

    private IImage findImageBySize(float w, float h) {
        // A zero target height has no ratio to match, so the current image is kept.
        if (h == 0) return getCurrentImage();
        float aspect = w / h;

        // The search starts from the current image, and only a strictly smaller difference
        // replaces it, so ties keep the current image. Example: for a 400x300 request (ratio
        // 1.333), a 1920x1080 image differs by 0.444 and an 800x600 image by 0, so the 800x600
        // image is chosen.
        int bestIndex = currentIndex;
        float bestDiff = aspectDiff(bestIndex, aspect);

        for (int i = 0; i < images.size(); i++) {
            float currentDiff = aspectDiff(i, aspect);
            if (currentDiff < bestDiff) {
                bestIndex = i;
                bestDiff = currentDiff;
            }
        }
        // Stores the match, so later size-free calls such as getImageUrl() use the same image.
        currentIndex = bestIndex;
        return getCurrentImage();
    }

    @Override
    public boolean isEmpty() {
        // Always reports non-empty, whatever the list holds.
        return false;
    }

    @Override
    public String getImageUrl() {
        return getCurrentImage().getImageUrl();
    }

    @Override
    public int getOriginalHeight() {
        return getCurrentImage().getOriginalHeight();
    }

    @Override
    public int getOriginalWidth() {
        return getCurrentImage().getOriginalWidth();
    }

    @Override
    public String getImageUrl(int w, int h) {
        return findImageBySize(w, h).getImageUrl(w, h);
    }

    @Override
    public String getTemplateUrl() {
        return getCurrentImage().getTemplateUrl();
    }

    @Override
    public int getRefreshRate() {
        return getCurrentImage().getRefreshRate();
    }

    @Override
    public int getRefreshRate(TimeUnit timeUnit) {
        return getCurrentImage().getRefreshRate(timeUnit);
    }

    @Override
    public String getImageUrl(int w, int h, ImageView.ScaleType scaleType) {
        return findImageBySize(w, h).getImageUrl(w, h, scaleType);
    }
}
