/*
 * Holds the images attached to a media item and answers lookups by image type, acting as both a
 * Collection and an ImageMap. The images live in an ArrayList, and a lookup by type scans that
 * list once and stores the answer in a per-type cache. Every mutating Collection method clears
 * that cache before changing the list, so the next lookup rescans. The list travels through Parcel
 * and Java serialization, and the cache starts empty in each constructor and in readObject.
 * Equality and hash code depend on the list alone.
 */
package com.talnemex.tv5.cattani.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.talnemex.baselib.mediacontent.ImageMap;
import com.talnemex.baselib.mediacontent.ImagesWrapper;
import com.talnemex.baselib.parcelables.IImage;
import com.talnemex.tv5.cattani.api.dto.ImageDto;
import com.talnemex.tv5.data.BaseItem;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class Images extends BaseItem implements Collection<Image>, ImageMap, Serializable {
    /**
     * Shared instance with no images, so any type lookup on it yields Image.EMPTY.
     */
    public static final Images EMPTY = new Images();
    public static final String TYPE_LOGO = "logo";
    public static final String TYPE_LOGO_GREY = "logo_gs";
    public static final String TYPE_THUMBNAIL = "thumbnail";
    public static final String TYPE_PREVIEW = "preview";
    public static final String TYPE_POSTER = "poster";
    public static final String TYPE_SCREENSHOT = "screenshot";
    public static final Creator<Images> CREATOR = new Creator<Images>() {
        @Override
        public Images createFromParcel(Parcel in) {
            return new Images(in);
        }

        @Override
        public Images[] newArray(int size) {
            return new Images[size];
        }
    };

    /**
     * Converts each DTO with Image.fromDto in list order; an empty list yields a new empty Images,
     * not the shared EMPTY.
     */
    @NonNull
    public static Images fromDto(@NonNull List<ImageDto> images) {
        final Images result = new Images();
        for (final ImageDto image : images) {
            result.add(Image.fromDto(image));
        }
        return result;
    }

    /**
     * Backing list for every Collection method; null entries can be added and stay in it, but type
     * lookups skip them.
     */
    private final ArrayList<Image> mImages;
    // Lookup cache: image type -> resolved image
    private transient HashMap<String, IImage> mImagesMap;

    public Images() {
        mImagesMap = new HashMap<String, IImage>();
        mImages = new ArrayList<Image>(8);
    }

    private Images(final Parcel in) {
        mImagesMap = new HashMap<String, IImage>();
        // Only the typed image list is read here, and the cache starts empty.
        mImages = in.createTypedArrayList(Image.CREATOR);
    }

    /**
     * Nor is it serialized: a restored cache would hold a copy of Image.EMPTY, not the instance.
     */
    private void readObject(final ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        // Transient fields come back null after deserialization, so the cache has to be recreated
        // here or the first getImage would fail.
        mImagesMap = new HashMap<String, IImage>();
    }

    @Override
    public boolean add(final Image object) {
        // The cache is cleared before the list changes, because a cached answer for a type would
        // otherwise miss the new image.
        mImagesMap.clear();
        return mImages.add(object);
    }

    @Override
    public boolean addAll(@NonNull final Collection<? extends Image> arg0) {
        mImagesMap.clear();
        return mImages.addAll(arg0);
    }

    @Override
    public void clear() {
        mImagesMap.clear();
        mImages.clear();
    }

    @Override
    public boolean contains(final Object object) {
        return mImages.contains(object);
    }

    @Override
    public boolean containsAll(@NonNull final Collection<?> arg0) {
        return mImages.containsAll(arg0);
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // The class must match exactly, so a subclass instance never equals an Images; only the
        // lists are compared and the cache is ignored.
        if (Images.class != obj.getClass()) {
            return false;
        }
        final Images other = (Images) obj;
        if (mImages == null) {
            if (other.mImages != null) {
                return false;
            }
        } else if (!mImages.equals(other.mImages)) {
            return false;
        }
        return true;
    }

    @Override
    public IImage getImage(final String imageType) {
        // On a miss, the method scans the list for entries whose type equals imageType, where a
        // null imageType matches entries with a null type, and then caches the result.
        if (!mImagesMap.containsKey(imageType)) {
            final ArrayList<Image> images = new ArrayList<Image>();
            for (final Image image : mImages) {
                if (null != image && TextUtils.equals(imageType, image.getImageType())) {
                    images.add(image);
                }
            }
            final IImage result;

            // The result depends on how many images match: none gives the shared Image.EMPTY, one
            // gives that image itself, and two or more, such as three screenshots, are wrapped
            // together in one ImagesWrapper.
            if (images.size() == 0) {
                result = Image.EMPTY;
            } else if (images.size() == 1) {
                result = images.get(0);
            } else {
                result = new ImagesWrapper(images);
            }
            // Misses are cached too, so repeated lookups of an absent type return Image.EMPTY
            // without rescanning until the next mutation.
            mImagesMap.put(imageType, result);
            return result;
        } else {
            return mImagesMap.get(imageType);
        }
    }

    @Override
    public IImage getImage(String... imageType) {
        if (null == imageType) {
            return Image.EMPTY;
        }
        // Tries the types in order and returns the first non-empty result; for example,
        // getImage("poster", "preview") on a list holding only a preview yields that preview. The
        // identity check works because the single-type lookup returns that very Image.EMPTY
        // instance on no match, and an empty array or all misses also give Image.EMPTY.
        IImage result = Image.EMPTY;
        for (final String image : imageType) {
            result = getImage(image);
            if (Image.EMPTY != result) {
                break;
            }
        }
        return result;
    }

    /**
     * Each of these fixed-type helpers goes through the cached single-type lookup and yields
     * Image.EMPTY, not null, when nothing matches.
     */
    @Nullable
    public IImage getLogo() {
        return this.getImage(Images.TYPE_LOGO);
    }

    @Nullable
    public IImage getPoster() {
        return this.getImage(Images.TYPE_POSTER);
    }

    @Nullable
    public IImage getPreview() {
        return this.getImage(Images.TYPE_PREVIEW);
    }

    @Nullable
    public IImage getScreenshot() {
        return this.getImage(Images.TYPE_SCREENSHOT);
    }

    @Nullable
    public IImage getThumbnail() {
        return this.getImage(Images.TYPE_THUMBNAIL);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // The hash mirrors equals and uses only the list.
        result = prime * result + (mImages == null ? 0 : mImages.hashCode());
        return result;
    }

    @Override
    public boolean isEmpty() {
        return mImages.isEmpty();
    }

    @NonNull
    @Override
    public Iterator<Image> iterator() {
        return mImages.iterator();
    }

    @Override
    public boolean remove(final Object object) {
        // The cache is cleared even when the object is absent and nothing is removed.
        mImagesMap.clear();
        return mImages.remove(object);
    }

    @Override
    public boolean removeAll(@NonNull final Collection<?> arg0) {
        mImagesMap.clear();
        return mImages.removeAll(arg0);
    }

    @Override
    public boolean retainAll(@NonNull final Collection<?> arg0) {
        mImagesMap.clear();
        return mImages.retainAll(arg0);
    }

    @Override
    public int size() {
        return mImages.size();
    }

    @NonNull
    @Override
    public Object[] toArray() {
        return mImages.toArray();
    }

    @NonNull
    @Override
    public <T> T[] toArray(@NonNull final T[] array) {
        return mImages.toArray(array);
    }

    @Override
    public String toString() {
        return "Images [mImages=" + mImages + "]";
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // The image list is written after the BaseItem fields.
        dest.writeTypedList(mImages);
    }

}
