/*
 * Shows a general alert with an optional title, icon, message and up to three buttons, each
 * described in a Bundle by a string resource id or by literal text. The static show methods
 * dismiss any dialog already under TAG and record the calling fragment's tag. Each button click is
 * forwarded to that fragment when it implements DialogInterface.OnClickListener, and the dialog
 * then closes.
 */
package com.talnemex.utils.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

public class DialogMessage extends BaseDialog implements
        DialogInterface.OnClickListener {
    public static final String TAG = "dlgmessage";

    public static final String KEY_TITLE = "t";
    public static final String KEY_ICON = "i";
    public static final String KEY_TEXT = "m";
    public static final String KEY_BTN1 = "b1";
    public static final String KEY_BTN2 = "b2";
    public static final String KEY_BTN3 = "b3";
    public static final String KEY_PARENT = "p";

    public static void show(final Fragment fragment, final int titleId,
                            final int iconId, final int messageId, final int button1Id,
                            final int button2Id, final int button3Id) {
        // Capacity covers the six optional ids plus the parent tag added in show.
        final Bundle args = new Bundle(8);
        putId(args, KEY_TITLE, titleId);
        putId(args, KEY_ICON, iconId);
        putId(args, KEY_TEXT, messageId);
        putId(args, KEY_BTN1, button1Id);
        putId(args, KEY_BTN2, button2Id);
        putId(args, KEY_BTN3, button3Id);
        show(fragment, args);
    }

    public static void show(final Fragment fragment, final Bundle args) {
        final FragmentManager fm = fragment.getFragmentManager();
        final DialogFragment prev = (DialogFragment) fm
                .findFragmentByTag(TAG);
        // Dismissing the previous one makes a new message replace the dialog already on screen
        // instead of stacking on it.
        if (prev != null) {
            prev.dismiss();
        }
        // The parent is stored as a tag so onClick can look it up again through the fragment
        // manager.
        args.putString(KEY_PARENT, fragment.getTag());

        final DialogMessage frg = new DialogMessage();
        frg.setArguments(args);
        frg.show(fm, TAG);
    }

    private static void putId(final Bundle args, final String KEY,
                              final int id) {
        // Zero or negative ids are not stored, so a caller passing 0 leaves that part out of the
        // dialog.
        if (id > 0) {
            args.putInt(KEY, id);
        }
    }

    /**
     * An int under the key takes precedence; otherwise text stored under the same key is used.
     * Example: a title put with putCharSequence gives getInt 0, so the literal text is returned;
     * an absent key yields null.
     */
    private CharSequence getBundleText(final Bundle args, final String KEY) {
        final int strId = args.getInt(KEY);
        return (strId > 0) ? getText(strId) : args.getCharSequence(KEY);
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        final Fragment parent = getFragmentManager().findFragmentByTag(
                getArguments().getString(KEY_PARENT));
        // If the parent is missing or does not implement the listener, the cast or call throws and
        // the click is ignored; the dialog still closes.
        try {
            ((DialogInterface.OnClickListener) parent).onClick(dialog, which);
        } catch (final Throwable none) {
            //do nothing
        }
        dismiss();
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        final Bundle args = getArguments();
        builder.setTitle(getBundleText(args, KEY_TITLE));
        builder.setMessage(getBundleText(args, KEY_TEXT));

        final int iconId = args.getInt(KEY_ICON);
        // Only a positive id is treated as an icon.
        if (iconId > 0) {
            builder.setIcon(iconId);
        }

        CharSequence text = getBundleText(args, KEY_BTN1);
        // A button appears only when its text is non-empty; all three buttons use this fragment as
        // their listener.
        if (!TextUtils.isEmpty(text)) {
            builder.setPositiveButton(text, this);
        }

        text = getBundleText(args, KEY_BTN2);
        if (!TextUtils.isEmpty(text)) {
            builder.setNegativeButton(text, this);
        }

        text = getBundleText(args, KEY_BTN3);
        if (!TextUtils.isEmpty(text)) {
            builder.setNeutralButton(text, this);
        }
        return builder.create();
    }

    public static DialogMessage newInstance(Bundle args){
        DialogMessage res = new DialogMessage();
        res.setArguments(args);
        return res;
    }
}
