/*
 * Pairs a list of items with the VideoCollection or genre they belong to, and builds the arguments
 * for loading the next page. Each list-taking constructor ends in the one that takes a collection,
 * task arguments, loader id and total, which sets those fields, and the items are installed
 * afterwards. The title and filter flag come from the collection, with the genre id as a fallback
 * for the flag. The collection and genre travel through Parcel after the base fields, while the
 * page size is kept only in memory.
 */
package com.talnemex.tv5.cattani.data;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import com.talnemex.baselib.mediacontent.BaseItemsCollection;
import com.talnemex.baselib.parcelables.BaseParcelable;

import java.util.List;

public class ItemsCollection<T extends Parcelable> extends BaseItemsCollection<T> {
    public static final Parcelable.Creator<ItemsCollection> CREATOR = new Parcelable.Creator<ItemsCollection>() {
        @Override
        public ItemsCollection createFromParcel(Parcel in) {
            return new ItemsCollection(in);
        }

        @Override
        public ItemsCollection[] newArray(int size) {
            return new ItemsCollection[size];
        }
    };
    /**
     * Page size that getLoaderArgs sends as "limit"; setLimit ignores values below 1, and the
     * field is not parcelled, so an unparcelled copy starts again at 20.
     */
    private int limit = 20;

    protected VideoCollection collection;
    protected com.talnemex.baselib.mediacontent.Genre genre;


    public ItemsCollection(String title, List<T> items, Bundle taskArgs, int loaderId, int total) {
        this(VideoCollection.createCollection(title), taskArgs, loaderId, total);
        setItems(items);
    }

    public ItemsCollection(String title, @NonNull String filterFlag, List<T> items, Bundle taskArgs, int loaderId, int total) {
        this(VideoCollection.createCollection(title, filterFlag), taskArgs, loaderId, total);
        setItems(items);
    }

    public ItemsCollection(@Nullable Context context, @StringRes int titleRes, List<T> items) {
        // A null context gives an empty title instead of resolving the resource; loader id and
        // total are -1 and the task arguments are empty.
        this(context == null ? "" : context.getString(titleRes), items, new Bundle(), -1, -1);
    }

    public ItemsCollection(List<T> items) {
        this("", items, new Bundle(), -1, -1);
    }

    public ItemsCollection(List<T> items, String title) {
        this(title, items, new Bundle(), -1, -1);
    }

    public ItemsCollection(com.talnemex.baselib.mediacontent.Genre genre, List<T> items, Bundle taskArgs, int loaderId, int total) {
        // The genre name becomes the collection title, and the genre itself is kept for
        // getFilterFlag.
        this(genre.getName(), items, taskArgs, loaderId, total);
        this.genre = genre;
    }

    public ItemsCollection(VideoCollection collection, List<T> items, Bundle taskArgs, int loaderId, int total) {
        this(collection, taskArgs, loaderId, total);
        this.setItems(items);
    }

    public ItemsCollection(VideoCollection collection, Bundle taskArgs, int loaderId, int total) {
        // All list-taking constructors end here; this one sets no items, so they come from
        // setItems in the constructor that delegated.
        this.collection = collection;
        this.loaderId = loaderId;
        this.total = total;
        this.taskArgs = taskArgs;
    }

    /**
     * The read order must match writeToParcel: base fields first, then the collection and the
     * genre.
     */
    public ItemsCollection(Parcel in) {
        super(in);
        collection = BaseParcelable.readParcelableItem(in, VideoCollection.CREATOR);
        genre = in.readParcelable(getClass().getClassLoader());
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // instanceof lets subclass instances compare equal; apart from the base state, only
        // collection and genre are compared, and the limit is not.
        if (!(o instanceof ItemsCollection)) return false;
        if (!super.equals(o)) return false;

        ItemsCollection<?> that = (ItemsCollection<?>) o;

        if (collection != null ? !collection.equals(that.collection) : that.collection != null)
            return false;
        return !(genre != null ? !genre.equals(that.genre) : that.genre != null);

    }

    @NonNull
    public VideoCollection getCollection() {
        return this.collection == null ? VideoCollection.EMPTY : this.collection;
    }

    @NonNull
    @Override
    public String getFilterFlag() {
        // Takes the first non-empty value among the collection id and the genre id, and falls back
        // to the collection name; for example, a collection id of "" with a genre id of "g1" gives
        // "g1".
        String id = collection == null ? "" : collection.getId();
        if (TextUtils.isEmpty(id) && genre != null) {
            id = genre.getId();
        }
        return TextUtils.isEmpty(id) ? collection.getName() : id;
    }

    @Override
    public Bundle getLoaderArgs() {
        // Starts from a copy of taskArgs so the stored bundle is left unchanged, then adds the
        // paging values: with 40 items held and the default limit, the request asks for items from
        // offset 40 onward, 20 at a time.
        final Bundle loaderArgs = new Bundle();
        if (taskArgs != null) {
            loaderArgs.putAll(taskArgs);
        }
        loaderArgs.putInt("offset", getItems().size());
        loaderArgs.putInt("limit", limit);
        return loaderArgs;
    }

    @Override
    public String getSortBy() {
        return "";
    }

    @Override
    public String getTitle() {
        return collection.getName();
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (collection != null ? collection.hashCode() : 0);
        result = 31 * result + (genre != null ? genre.hashCode() : 0);
        return result;
    }

    public void setLimit(int newLimit) {
        if (newLimit > 0) {
            this.limit = newLimit;
        }
    }

    @Override
    public void setTitleAndFilterFlag(String newFilterFlag) {
        // Renames the collection, which changes getTitle; it affects getFilterFlag only when
        // neither the collection nor the genre has an id.
        collection.setName(newFilterFlag);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        BaseParcelable.writeParcelableItem(collection, flags, dest);
        // The genre is read back with the class loader of this class, in the same position after
        // the collection.
        dest.writeParcelable((Parcelable) genre, flags);
    }
}
