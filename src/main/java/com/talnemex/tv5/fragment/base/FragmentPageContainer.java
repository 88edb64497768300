/*
 * Implemented by hosts that show fragment pages by class, given a request code, a flag to force
 * re-creation and arguments, and that provide a default action.
 */
package com.talnemex.tv5.fragment.base;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

public interface FragmentPageContainer
{

    String getDefaultAction();

    void showFragmentPage(@NonNull final Class<? extends Fragment> fragmentClass, 
                          @NonNull final String activityRequestCode,
                          final boolean forceReCreate, 
                          @NonNull final Bundle args);

}
