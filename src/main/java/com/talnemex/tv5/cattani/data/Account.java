package com.talnemex.tv5.cattani.data;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.talnemex.tv5.data.BaseData;

/**
 * One of the user's operator accounts (the "accounts" list): id, name and "state", which is
 * "active" for an account in use.
 */
public class Account extends BaseData {

    public static final Parcelable.Creator<Account> CREATOR = new Parcelable.Creator<Account>() {
        @Override
        public Account createFromParcel(final Parcel parcel) {
            return new Account(parcel);
        }

        @Override
        public Account[] newArray(final int size) {
            return new Account[size];
        }
    };

    private String state;

    public Account() {
    }

    /**
     * Reads the base fields, then the state, the order writeToParcel writes them.
     */
    private Account(final Parcel parcel) {
        super(parcel);
        state = parcel.readString();
    }

    /**
     * @return the state as sent, or "" when there is none
     */
    @NonNull
    public String getState() {
        return state == null ? "" : state;
    }

    @Override
    public void writeToParcel(final Parcel parcel, final int flags) {
        super.writeToParcel(parcel, flags);
        parcel.writeString(state);
    }
}
