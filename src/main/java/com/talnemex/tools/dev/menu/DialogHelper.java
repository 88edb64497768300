package com.talnemex.tools.dev.menu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.LayoutRes;

/**
 * Views for the dev menu dialogs.
 */
public final class DialogHelper
{
	private DialogHelper()
	{
	}

	/**
	 * Inflates the content of a dialog, which has no parent until the dialog shows it.
	 */
	public static View inflateDialogView(Context context, @LayoutRes int layoutRes)
	{
		return LayoutInflater.from(context).inflate(layoutRes, null, false);
	}
}
