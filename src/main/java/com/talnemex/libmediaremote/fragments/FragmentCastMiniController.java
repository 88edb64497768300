/*
 * Inflates a layout holding the cast library's mini controller and, when a cast manager exists,
 * registers the controller with it and sets the manager as the controller's change listener;
 * onDestroyView undoes both before the view is torn down.
 */
package com.talnemex.libmediaremote.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.sample.castcompanionlibrary.cast.VideoCastManager;
import com.google.sample.castcompanionlibrary.widgets.MiniController;
import com.talnemex.libmediaroute.tv5.R;

public class FragmentCastMiniController extends FragmentCastBase {
    /**
     * Null until onCreateView inflates the layout.
     */
    private MiniController mController;

    public MiniController getMiniController() {
        return mController;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_mini_controller, container, false);
        // mCastManager was set in the base onCreate, which runs before onCreateView.
        mController = (MiniController) view.findViewById(R.id.mini_controller);
        // Bind the controller to the cast manager so that it can listen to remote media updates.
        if (mCastManager != null) {
            mCastManager.addMiniController(mController);
            mController.setOnMiniControllerChangedListener(mCastManager);
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        if (mCastManager != null) {
            // Unbinding happens before super so the manager stops updating the controller before
            // its view is destroyed.
            mController.removeOnMiniControllerChangedListener(mCastManager);
            mCastManager.removeMiniController(mController);
        }
        super.onDestroyView();
    }
}
