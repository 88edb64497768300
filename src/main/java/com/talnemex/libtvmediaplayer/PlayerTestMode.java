package com.talnemex.libtvmediaplayer;

import com.talnemex.libcommonutils.PreferenceUtil;

/**
 * The player test mode, kept between launches: while on, content pages play a fixed test stream
 * and the storage service shows that it runs.
 */
public final class PlayerTestMode
{
	private static final String KEY_TEST_MODE = "player_test_mode";
	private static final PlayerTestMode INSTANCE = new PlayerTestMode();

	private PlayerTestMode()
	{
	}

	public static PlayerTestMode getInstance()
	{
		return INSTANCE;
	}

	public boolean isTestMode()
	{
		return PreferenceUtil.getBool(KEY_TEST_MODE, false);
	}

	public void setTestMode(boolean testMode)
	{
		PreferenceUtil.putBool(KEY_TEST_MODE, testMode);
	}
}
