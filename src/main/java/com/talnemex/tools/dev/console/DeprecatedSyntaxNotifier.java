package com.talnemex.tools.dev.console;

import com.talnemex.libapplication.ApplicationBase;
import com.talnemex.tools.dev.R;
import com.talnemex.tools.dev.SimpleToast;
import com.talnemex.utils.LogTv;

/**
 * Shows the current form of a command typed in the old form.
 */
public class DeprecatedSyntaxNotifier implements DeprecatedSyntaxHandler
{
	@Override
	public void notifyDeprecated(String command)
	{
		LogTv.w(this, "deprecated command syntax, use: " + command);
		SimpleToast.show(ApplicationBase.getInstance().getString(R.string.dev_console_deprecated_syntax, command));
	}
}
