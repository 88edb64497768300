/*
 * Parcelable record of one fragment stack entry: an action string, its argument bundle and the
 * fragment's saved state. writeToParcel and the Parcel constructor must keep the same order
 * (action, args, state). The saved state cannot be built through a public constructor, so a
 * private creator rebuilds it reflectively when the entry is read back.
 */
package com.talnemex.tv5.utils;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.fragment.app.Fragment;

import com.talnemex.baselib.parcelables.BaseParcelable;

import java.lang.reflect.Constructor;

/**
 * Information about each fragment in the stack.
 */
public final class StackEntry extends BaseParcelable {
    public String action;
    public Bundle args;
    public Fragment.SavedState state;

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(action);
        dest.writeBundle(args);
        writeParcelableItem(state, flags, dest);
    }

    /**
     * Reads fields in exactly the order writeToParcel wrote them; the state is rebuilt through
     * ST_CREATOR rather than a public creator.
     */
    public StackEntry(Parcel in) {
        action = in.readString();
        args = readBundle(in);
        //noinspection unchecked
        state = readParcelableItem(in, ST_CREATOR);
    }

    public static final Creator<StackEntry> CREATOR = new Creator<StackEntry>() {

        @Override
        public StackEntry createFromParcel(Parcel source) {
            return new StackEntry(source);
        }

        @Override
        public StackEntry[] newArray(int size) {
            return new StackEntry[size];
        }
    };

    /**
     * Constructor is inaccessible in SavedState.
     * So we need to use reflections to create SavedState type variable.
     *
     * @param parcel Savedstate.
     * @return SavedState
     */
    private static final Fragment.SavedState createSavedStateClass(Parcel parcel) {
        // Stays null when the reflective lookup or call throws; the exception is only printed, so
        // the restored entry then carries a null state.
        Fragment.SavedState st = null;
        try {
            Constructor<Fragment.SavedState> constructor = Fragment.SavedState.class.getDeclaredConstructor(Parcel.class, ClassLoader.class);
            constructor.setAccessible(true);
            st = constructor.newInstance(parcel, getClassLoader());
            // Accessibility is switched back off once the instance exists.
            constructor.setAccessible(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return st;
    }

    /**
     * Creator handed to the Parcel constructor so the saved state can be read back without a
     * public constructor.
     */
    private static final Parcelable.Creator<Fragment.SavedState> ST_CREATOR = new Parcelable.Creator<Fragment.SavedState>() {

        @Override
        public Fragment.SavedState createFromParcel(Parcel source) {
            return createSavedStateClass(source);
        }

        @Override
        public Fragment.SavedState[] newArray(int size) {
            return new Fragment.SavedState[size];
        }
    };

    public StackEntry() {
    }
}
