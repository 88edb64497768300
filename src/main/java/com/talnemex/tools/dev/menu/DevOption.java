package com.talnemex.tools.dev.menu;

import androidx.annotation.StringRes;

/**
 * An item of the dev menu: its title and its kind, which picks the row that shows it
 * (0 action, 1 text, 2 editable text, 3 editable switch; see DevMenuAdapter).
 */
public abstract class DevOption
{
	public static final int TYPE_ACTION = 0;
	public static final int TYPE_TEXT = 1;
	public static final int TYPE_EDITABLE_TEXT = 2;
	public static final int TYPE_EDITABLE_BOOLEAN = 3;

	@StringRes
	private final int mTitleRes;

	protected DevOption(@StringRes int titleRes)
	{
		mTitleRes = titleRes;
	}

	@StringRes
	public int getTitleRes()
	{
		return mTitleRes;
	}

	public abstract int getType();
}
