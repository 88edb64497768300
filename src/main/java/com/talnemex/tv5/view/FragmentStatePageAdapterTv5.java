/*
 * Pager adapter that, before the standard restore, gives the supplied class loader to the saved
 * state bundle and to the inner bundle of each saved fragment state, so their contents are read
 * with that loader.
 */
package com.talnemex.tv5.view;

import android.os.Bundle;
import android.os.Parcelable;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.talnemex.utils.LogTv;

import java.lang.reflect.Field;

public abstract class FragmentStatePageAdapterTv5 extends FragmentStatePagerAdapter {
    public FragmentStatePageAdapterTv5(FragmentManager fm) {
        super(fm);
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {

        if(state != null)
        {
            Bundle bundle = (Bundle) state;
            bundle.setClassLoader(loader);
            Parcelable[] fss = bundle.getParcelableArray("states");
            // The inner bundle is reached by reflection on the private mState field; any failure,
            // such as a missing field, is logged and the standard restore still runs.
            try {
                Field field = Fragment.SavedState.class.getDeclaredField("mState");
                field.setAccessible(true);
                if(fss != null) {
                    for(Parcelable fs : fss) {
                        Bundle _bundle = (Bundle) field.get((Fragment.SavedState) fs);
                        _bundle.setClassLoader(loader);
                    }
                }
                field.setAccessible(false);
            } catch (Exception e) {
                LogTv.e(this, e);
            }

        }

        super.restoreState(state, loader);
    }

}
