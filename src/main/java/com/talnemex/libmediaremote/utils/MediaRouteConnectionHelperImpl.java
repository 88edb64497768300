/*
 * Installs itself as the shared MediaRouteConnectionHelper instance in init, and answers
 * Chromecast connection state from MediaRouteManagerImpl.
 */
package com.talnemex.libmediaremote.utils;

import com.talnemex.utils.MediaRouteConnectionHelper;

public class MediaRouteConnectionHelperImpl extends MediaRouteConnectionHelper {
	public static void init() {
		MediaRouteConnectionHelper.sInstance = new MediaRouteConnectionHelperImpl();
	}

	@Override
	public boolean isChromecastConnected() {
		return MediaRouteManagerImpl.getInstance().isChromecastConnected();
	}
}
