/*
 * Lets the user edit an existing name. The text field is prefilled with the name given to
 * newInstance or setUsername, and a non-empty result goes to the callback when OK is pressed.
 * onCreateDialog builds the view and keeps the field, and onClick, which is registered for both
 * buttons, reads it.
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

import com.talnemex.tv5.cattani.R;
import com.talnemex.utils.dialogs.BaseDialog;

public class DialogChangeUsername extends BaseDialog implements DialogInterface.OnClickListener {

    public interface Callback {
        void onChangeUsername(String username);
    }

    /**
     * Read only in onCreateDialog, so setUsername changes the prefilled text only if it is called
     * before the dialog view is built.
     */
    private String mUsername;
    private Callback mCallback;
    private TextView mUsernameView;


    public static DialogChangeUsername newInstance(Callback callback, String username) {
        DialogChangeUsername callDialog = new DialogChangeUsername();
        callDialog.mCallback = callback;
        callDialog.mUsername = username;
        return callDialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Cancel, or a missing callback, closes the dialog without reporting anything.
        if (which == DialogInterface.BUTTON_POSITIVE && mCallback != null) {
            final String username = mUsernameView.getText().toString();
            // A field left empty is not reported. An unchanged name is passed on like any other.
            if (!TextUtils.isEmpty(username)) {
                mCallback.onChangeUsername(username);
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle which) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view = View.inflate(new ContextThemeWrapper(getActivity(), R.style.SpbDialogTheme), R.layout.dialog_change_username, null);
        mUsernameView = (TextView) view.findViewById(R.id.username);
        // A null name leaves the field empty.
        mUsernameView.setText(mUsername);
        builder.setView(view);
        builder.setNegativeButton(android.R.string.cancel, this);
        builder.setPositiveButton(android.R.string.ok, this);
        builder.setTitle(R.string.username);

        final Dialog dialog = builder.create();

        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        return dialog;
    }

    public void setUsername(String username) {
        mUsername = username;
    }
}
