/*
 * ViewPager that, when saving its state, uses reflection to write the context's class loader into
 * the private loader field of the returned SavedState.
 */
package com.talnemex.tv5.view;

import android.content.Context;
import android.os.Parcelable;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

import java.lang.reflect.Field;

public class ViewPagerTv5 extends ViewPager {
    public ViewPagerTv5(Context context) {
        super(context);
    }

    public ViewPagerTv5(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable p = super.onSaveInstanceState();
        if (p instanceof SavedState) {
            SavedState state = (SavedState) p;

            try {
                Field loader;

                // If the field cannot be found or set, the exception is printed and the state is
                // returned as the superclass built it.
                loader = SavedState.class.getDeclaredField("loader");
                loader.setAccessible(true);
                loader.set(state, getContext().getClassLoader());
                loader.setAccessible(false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return p;
    }
}
