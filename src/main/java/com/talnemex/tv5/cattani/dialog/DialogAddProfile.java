/*
 * Shows a dialog with one text field and OK/Cancel buttons, and passes the typed name to a
 * callback when OK is pressed with non-empty text. newInstance stores the callback on the
 * instance. onCreateDialog inflates the layout, keeps the field in mUsernameView and registers
 * this class for both buttons, so onClick reads that field later.
 */
package com.talnemex.tv5.cattani.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.talnemex.libcommonutils.Analytics;
import com.talnemex.tv5.cattani.R;
import com.talnemex.utils.dialogs.BaseDialog;

public class DialogAddProfile extends BaseDialog implements DialogInterface.OnClickListener {

    public interface Callback {
        void onAddProfile(String username);
    }

    /**
     * Set only by newInstance; while it is null, OK presses are ignored.
     */
    private Callback mCallback;
    private TextView mUsernameView;

    public static DialogAddProfile newInstance(Callback callback) {
        DialogAddProfile callDialog = new DialogAddProfile();
        callDialog.mCallback = callback;
        return callDialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Both buttons arrive here, but only the positive one with a callback goes on, so Cancel
        // just closes the dialog.
        if (which == DialogInterface.BUTTON_POSITIVE && mCallback != null) {
            final String username = mUsernameView.getText().toString();
            // An empty field, such as OK pressed on a blank entry, is dropped without a message,
            // and the dialog still closes because AlertDialog buttons dismiss by default.
            if (!TextUtils.isEmpty(username)) {
                mCallback.onAddProfile(username);
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle which) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view = View.inflate(new ContextThemeWrapper(getActivity(), R.style.SpbDialogTheme), R.layout.dialog_add_profile, null);
        mUsernameView = (TextView) view.findViewById(R.id.username);
        builder.setView(view);
        builder.setNegativeButton(android.R.string.cancel, this);
        builder.setPositiveButton(android.R.string.ok, this);
        builder.setTitle(R.string.username);

        final Dialog dialog = builder.create();

        // Asks for the soft keyboard to open together with the dialog, so the name can be typed at
        // once.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        Analytics.sendView("profile/new_user");
        return dialog;

    }


}
