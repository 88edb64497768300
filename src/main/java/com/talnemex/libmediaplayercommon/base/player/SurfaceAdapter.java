package com.talnemex.libmediaplayercommon.base.player;

import android.app.Activity;
import android.view.View;

/**
 * The view a player renders into, as the player code uses it: it hands its surface to a player
 * and can rebuild it.
 */
public interface SurfaceAdapter
{
	/**
	 * Gives the current surface to the player; does nothing while there is no surface.
	 */
	void setToPlayer(IMediaPlayer player);

	/**
	 * @return the view that shows the video
	 */
	View getSurface();

	boolean hasHolder();

	/**
	 * @return frames rendered in the last second, or -1 when not measured
	 */
	int getFPS();

	/**
	 * Drops the surface and builds a new one (on the activity's UI thread).
	 */
	void recreateSurface(Activity activity);

	/**
	 * Stops listening to the view; the adapter is not used afterwards.
	 */
	void onDestroy();
}
