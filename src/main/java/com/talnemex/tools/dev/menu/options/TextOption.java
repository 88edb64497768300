package com.talnemex.tools.dev.menu.options;

import androidx.annotation.StringRes;

import com.talnemex.tools.dev.menu.DevOption;

/**
 * A dev menu row that shows a value (read when the row is shown).
 */
public abstract class TextOption extends DevOption
{
	protected TextOption(@StringRes int titleRes)
	{
		super(titleRes);
	}

	@Override
	public int getType()
	{
		return TYPE_TEXT;
	}

	public abstract String getText();
}
