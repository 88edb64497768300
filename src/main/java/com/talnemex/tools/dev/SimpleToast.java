/*
 * Any thread can call show: empty text is dropped at once, and otherwise the toast is posted to
 * the UI thread with the application context.
 */
package com.talnemex.tools.dev;

import android.text.TextUtils;
import android.widget.Toast;

import com.talnemex.libapplication.ApplicationBase;
import com.talnemex.libcommonutils.ThreadUtils;

/**
 * A short toast from any thread; empty text shows nothing.
 */
public final class SimpleToast
{
	private SimpleToast()
	{
	}

	public static void show(final String text)
	{
		if (TextUtils.isEmpty(text))
			return;
		ThreadUtils.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				Toast.makeText(ApplicationBase.getInstance(), text, Toast.LENGTH_SHORT).show();
			}
		});
	}
}
