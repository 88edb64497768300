/*
 * Dialog fragment that renders an HTML message in a WebView inside an alert, with an optional
 * title. The message is read from MESSAGE, or from Intent.EXTRA_TEXT when that is empty, and drawn
 * through Util.setHtmlAsText in the theme's primary text color. Subclasses can override
 * onBuildDialog to change the buttons and cancelability; by default there is one OK button that
 * closes the dialog, and the dialog cannot be cancelled.
 */
package com.talnemex.utils.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.talnemex.baselib.R;
import com.talnemex.utils.Util;

import java.io.UnsupportedEncodingException;

public class WebViewMessageDialog extends DialogFragment implements DialogInterface.OnClickListener {

    public static final String MESSAGE = "message";

    public static final String TITLE = "title";

    public static WebViewMessageDialog newInstance(String text, String title) {
        final Bundle args = new Bundle();
        // A null title is not stored, so getString returns null and the dialog has no title.
        if (title != null) {
            args.putString(TITLE, title);
        }
        args.putString(MESSAGE, text);
        WebViewMessageDialog dialog = new WebViewMessageDialog();
        dialog.setArguments(args);
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle args = getArguments();
        String message = args.getString(MESSAGE);
        // Lets arguments that carry the text under Intent.EXTRA_TEXT work as well.
        if (TextUtils.isEmpty(message)) {
            message = args.getString(Intent.EXTRA_TEXT);
        }
        final String title = getArguments().getString(TITLE);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final View v = getActivity().getLayoutInflater().inflate(R.layout.custom_message, null);
        WebView view = (WebView)v.findViewById(android.R.id.message);
        TypedValue value = new TypedValue();
        TypedArray a = getActivity().obtainStyledAttributes(value.data, new int[] {
            android.R.attr.textColorPrimaryNoDisable
        });
        // White is used when the theme does not supply the attribute.
        int textColorPrimaryNoDisable = a.getColor(0, Color.WHITE);
        // A TypedArray must be recycled once its values are read.
        a.recycle();
        try {
            // An UnsupportedEncodingException is caught and ignored, and the dialog is still
            // built.
            Util.setHtmlAsText(message, view, textColorPrimaryNoDisable, -1);
        } catch (UnsupportedEncodingException unused) {
        }
        builder.setView(v).setTitle(title);
        // The hook runs after the view and title are set, so overrides can add buttons or change
        // cancelability before create.
        onBuildDialog(builder);
        AlertDialog dialog = builder.create();
        return dialog;
    }

    public void onBuildDialog(AlertDialog.Builder builder) {
        builder.setCancelable(false).setNeutralButton(android.R.string.ok, null);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }

}
