package com.talnemex.libmediaplayercommon.base.player.info;

import android.os.Bundle;

import com.talnemex.utils.LogTv;

import rx.Observer;

/**
 * Saves the player extras it receives (from PlayerInfo.getPlayerExtras) as the settings of the
 * players of this device.
 */
public class PlayerInfoPreferenceUpdater implements Observer<Bundle>
{
	@Override
	public void onCompleted()
	{
	}

	@Override
	public void onError(Throwable e)
	{
		LogTv.e(this, e);
	}

	@Override
	public void onNext(Bundle extras)
	{
		if (extras == null)
			return;
		LogTv.d(this, "player extras ", extras);
		PlayerInfoUtils.saveExtras(extras);
	}
}
