package com.talnemex.tools.dev.menu.options;

import androidx.annotation.StringRes;

import com.talnemex.tools.dev.menu.DevOption;

/**
 * A dev menu row that does something when clicked.
 */
public abstract class ActionOption extends DevOption
{
	protected ActionOption(@StringRes int titleRes)
	{
		super(titleRes);
	}

	@Override
	public int getType()
	{
		return TYPE_ACTION;
	}

	public abstract void run();
}
