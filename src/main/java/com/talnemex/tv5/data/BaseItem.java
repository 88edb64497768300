/*
 * Parcelable base that writes and reads nothing itself, so subclasses call super and then handle
 * their own fields.
 */
package com.talnemex.tv5.data;

import android.os.Parcel;

import com.talnemex.baselib.parcelables.BaseParcelable;

public abstract class BaseItem extends BaseParcelable {

    @Override
    public void writeToParcel(Parcel dest, int flags) {

    }

    public BaseItem() {
    }

    public BaseItem(Parcel in) {

    }

}
