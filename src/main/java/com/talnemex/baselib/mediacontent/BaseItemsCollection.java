/*
 * Holds one page of a loaded item list together with the bundle and loader id that produced it and
 * the server-side total. The Parcel constructor and writeToParcel must use the same field order:
 * bundle, loader id, total, then the item list wrapped in a ParcelableCollection. Subclasses
 * provide the title, filter flag, sort key and loader arguments. Paging works by comparing the
 * loaded item count with total, and removeItem keeps the two in step.
 */
package com.talnemex.baselib.mediacontent;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.talnemex.baselib.parcelables.BaseParcelable;
import com.talnemex.baselib.parcelables.ParcelableCollection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class BaseItemsCollection<T extends Parcelable> extends BaseParcelable {
    /**
     * Maximum number of collections; the limit is declared here but no code in this class reads
     * it.
     */
    public static final int COLLECTIONS_LIMIT = 20;

    protected Bundle taskArgs = new Bundle();
    protected int loaderId;
    protected int total;
    protected ArrayList<T> items;

    public BaseItemsCollection(){}

    @SuppressWarnings("unchecked")
    public BaseItemsCollection(Parcel in){
        taskArgs = in.readBundle(getClass().getClassLoader());
        loaderId = in.readInt();
        total = in.readInt();
        // The list comes back through ParcelableCollection.getList, the same wrapper writeToParcel
        // uses.
        items = ((ParcelableCollection) in.readParcelable(getClass().getClassLoader())).getList();
    }

    @Override
    public int describeContents() {
        return IBase.TYPE_COLLECTION;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeBundle(taskArgs);
        dest.writeInt(loaderId);
        dest.writeInt(total);
        // A null item list is written as an empty collection, so reading the parcel back does not
        // meet a missing entry.
        dest.writeParcelable(new ParcelableCollection(items != null ? items : Collections.<Parcelable>emptyList()), flags);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof BaseItemsCollection)) return false;

        BaseItemsCollection that = (BaseItemsCollection) o;

        // Equality and hashCode both ignore total, so the two stay consistent with each other.
        if (taskArgs != null ? !taskArgs.equals(that.taskArgs) : that.taskArgs != null) return false;
        if (loaderId != that.loaderId) return false;
        return items != null ? items.equals(that.items) : that.items == null;

    }

    @Override
    public int hashCode() {
        int result = taskArgs != null ? taskArgs.hashCode() : 0;
        result = 31 * result + loaderId;
        result = 31 * result + (items != null ? items.hashCode() : 0);
        return result;
    }

    public abstract String getTitle();

    public abstract Bundle getLoaderArgs();

    @NonNull
    public abstract String getFilterFlag();

    public abstract String getSortBy();

    public abstract void setTitleAndFilterFlag(String titleAndFilterFlag);

    public List<T> getItems() {
        return items;
    }

    public boolean shouldLoadNextPage(){
        // Requires items to be set, because a null list throws here. Example: 20 loaded items with
        // total 45 returns true; with 45 of 45 it returns false.
        return (items.size() < total);
    }

    public void removeItem(Object item){
        // Total is decremented only when an element was actually removed, so later paging checks
        // still compare matching counts.
        if (getItems().remove(item)){
            total--;
        }
    }

    public void setItems(List<T> items) {
        if (items != null){
            // Copies the caller's list, so later changes to that list do not reach this
            // collection.
            this.items = new ArrayList<>(items.size());
            this.items.addAll(items);
        }else
            this.items = null;
    }

    public Bundle getTaskArgs() {
        return taskArgs;
    }

    public int getLoaderId() {
        return loaderId;
    }

    public int getTotal() {
        return total;
    }
}
