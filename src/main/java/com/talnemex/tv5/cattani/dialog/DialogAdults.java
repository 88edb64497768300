/*
 * Asks the user to confirm age-restricted content with Yes/No buttons and records the answer in a
 * process-wide static flag that other code reads through isAdultsContentAccepted. Each button
 * press overwrites that flag first and then forwards the same click to an optional listener, set
 * through newInstance or setOnClickListener.
 */
package com.talnemex.tv5.cattani.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import com.talnemex.libcommonutils.Analytics;
import com.talnemex.tv5.cattani.R;
import com.talnemex.utils.dialogs.BaseDialog;

public class DialogAdults extends BaseDialog implements DialogInterface.OnClickListener {

    /**
     * Static, so the answer is shared by every instance and lasts for the life of the process; it
     * starts as false.
     */
    private static boolean sAdultsContentAccepted;
    private DialogInterface.OnClickListener mListener;

    public static boolean isAdultsContentAccepted() {
        return sAdultsContentAccepted;
    }

    public static final DialogAdults newInstance(DialogInterface.OnClickListener listener) {
        DialogAdults instance = new DialogAdults();
        instance.setOnClickListener(listener);
        return instance;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Any button press sets the flag: Yes makes it true, and No makes it false again even
        // after an earlier Yes. Closing with Back calls no click handler, so the flag keeps its
        // old value.
        sAdultsContentAccepted = (which == DialogInterface.BUTTON_POSITIVE);
        if (mListener != null) {
            mListener.onClick(dialog, which);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.age_restriction);
        builder.setMessage(R.string.age_restriciton_message);
        builder.setPositiveButton(R.string.yes, this);
        builder.setNegativeButton(R.string.no, this);

        Analytics.sendView("adult_alert");
        return builder.create();
    }

    public void setOnClickListener(DialogInterface.OnClickListener listener) {
        this.mListener = listener;
    }
}
