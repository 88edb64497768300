/*
 * Wraps a boolean preference as a switch row; reads and writes go straight to the preference with
 * no copy kept, so each read shows the stored value at that moment.
 */
package com.talnemex.tools.dev.menu.options;

import androidx.annotation.StringRes;

import com.talnemex.tools.dev.menu.DevOption;
import com.talnemex.tools.preferences.BooleanPreference;

/**
 * A dev menu switch over a boolean preference.
 */
public class EditableBooleanOption extends DevOption
{
	private final BooleanPreference mPreference;

	public EditableBooleanOption(@StringRes int titleRes, BooleanPreference preference)
	{
		super(titleRes);
		mPreference = preference;
	}

	@Override
	public int getType()
	{
		return TYPE_EDITABLE_BOOLEAN;
	}

	public boolean getValue()
	{
		return mPreference.getValue();
	}

	public void setValue(boolean value)
	{
		mPreference.setValue(value);
	}
}
