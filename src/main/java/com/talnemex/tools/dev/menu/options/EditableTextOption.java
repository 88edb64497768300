package com.talnemex.tools.dev.menu.options;

import androidx.annotation.StringRes;

import com.talnemex.tools.dev.menu.DevOption;

/**
 * A dev menu row with a value the developer edits in a dialog. getText is what the row shows,
 * getValue what the dialog starts with, setValue takes what was typed.
 */
public abstract class EditableTextOption extends DevOption
{
	protected EditableTextOption(@StringRes int titleRes)
	{
		super(titleRes);
	}

	@Override
	public int getType()
	{
		return TYPE_EDITABLE_TEXT;
	}

	public String getText()
	{
		return getValue();
	}

	public abstract String getValue();

	public abstract void setValue(String value);
}
