/*
 * Base page whose content is a typed list of parcelables held by the subclass. It compares, hashes
 * and parcels that list through the abstract getItems, setItems and getItemsCreator.
 */
package com.talnemex.tv5.data.pages;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public abstract class BaseListPage<TItems extends Parcelable> extends BasePage {

    public BaseListPage() {
    }

    protected BaseListPage(Parcel in) {
        super(in);

        // Runs before the subclass constructor body and field initializers, so getItemsCreator
        // must not rely on subclass state. A null list written by writeTypedList comes back as
        // null.
        setItems(in.createTypedArrayList(getItemsCreator()));
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        BaseListPage other = (BaseListPage) obj;
        if (getItems() == null) {
            if (other.getItems() != null) {
                return false;
            }
        } else if (!getItems().equals(other.getItems())) {
            return false;
        }
        return true;
    }

    public abstract ArrayList<TItems> getItems();

    public abstract Parcelable.Creator<TItems> getItemsCreator();

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = (prime * result) + ((getItems() == null) ? 0 : getItems().hashCode());
        return result;
    }

    public abstract void setItems(ArrayList<TItems> items);

    @Override
    public String toString() {
        return "Broadcasts [broadcasts=" + getItems() + "]";
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        // Items go after the BasePage data, matching the read order in the parcel constructor.
        dest.writeTypedList(getItems());
    }
}
