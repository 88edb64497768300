/*
 * Variant of the message dialog that forwards button clicks to the hosting activity instead of a
 * parent fragment, and can be shown from any FragmentManager without a calling fragment.
 */
package com.talnemex.utils.dialogs;

import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.talnemex.utils.LogTv;

public class DialogMessageActivity extends DialogMessage {

    public static final DialogMessageActivity newInstance(Bundle args) {
        DialogMessageActivity res = new DialogMessageActivity();
        res.setArguments(args);
        return res;
    }

    /**
     * Unlike the parent class's show, this stores no parent tag, because clicks go to the
     * activity.
     */
    public static final void show(final Bundle args, final FragmentManager fragmentManager) {
        final DialogFragment prev = (DialogFragment) fragmentManager
                .findFragmentByTag(TAG);
        if (prev != null) {
            prev.dismiss();
        }

        final DialogMessageActivity frg = new DialogMessageActivity();
        frg.setArguments(args);
        frg.show(fragmentManager, TAG);
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        // Any failure, such as the activity not implementing the listener, is only logged; the
        // dialog is dismissed either way.
        try {
            ((DialogInterface.OnClickListener) getActivity()).onClick(
                    dialog, which);
        } catch (final Throwable e) {
            LogTv.d(TAG, "Activty does not accept OnClick Interface");
        }
        dismiss();
    }

}
