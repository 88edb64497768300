/*
 * Keeps one process-wide link between the app and DIAL receivers exposed through MediaRouter. The
 * constructor registers a DIAL route provider and builds a selector for the app's control
 * category. It also attaches a callback that tracks the selected route, saves its id in
 * preferences and reselects that id when the route appears again. Playback commands go as control
 * intents to the selected route and also update the channel id on an optional beacon service,
 * whose data is passed to the provider only while a route is selected.
 */
package com.talnemex.libdial;

import android.content.Intent;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.IdRes;
import androidx.core.view.MenuItemCompat;
import androidx.mediarouter.app.MediaRouteActionProvider;
import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;
import androidx.mediarouter.media.MediaRouter.RouteInfo;

import com.talnemex.baselib.app.ApplicationBase;
import com.talnemex.libdial.mediaroute.DialMediaControlIntent;
import com.talnemex.libdial.mediaroute.DialMediaRouteProvider;
import com.talnemex.utils.PreferenceUtil;
import com.talnemex.utils.TvLocalBroadcastManager;

public class DialManager implements IMediaDialService.Callback {
	public static final String KEY_SELECTED_DIAL_SERVER = "key_selected_dial_server";
	public static final String ON_ROUTE_SELECTED = "on_dial_route_selected";

	private static DialManager sInstance;

	private final MediaRouter mMediaRouter;
	private IMediaDialService mBeaconService;
	private final DialMediaRouteProvider mProvider;
	private MediaRouteSelector mSelector;
	private final String mAppId;
	private final MediaRouter.Callback mCallback;
	/**
	 * Null means no receiver is selected; every method that needs a route does nothing in that
	 * state.
	 */
	private RouteInfo mRoute;

	private DialManager() {
		mMediaRouter = MediaRouter.getInstance(ApplicationBase.getInstance());
		mProvider = DialMediaRouteProvider.newInstance();
		mMediaRouter.addProvider(mProvider);
		mAppId = ApplicationBase.getInstance().getString(R.string.dial_app_id);

		// Create a route selector for the type of routes that we want to list in the dialog.
		mSelector = new MediaRouteSelector.Builder().addControlCategory(DialMediaControlIntent
				.categoryForDial(mAppId)).build();

		mCallback = new MediaRouter.Callback() {

			@Override
			public void onRouteAdded(final MediaRouter router, final RouteInfo route) {
				super.onRouteAdded(router, route);
				String lastServerId = PreferenceUtil.getString(KEY_SELECTED_DIAL_SERVER);
				// Selects a route automatically only when none is selected yet and the new route's
				// id matches the one saved by onRouteSelected, so the previous receiver comes back
				// without overriding a current choice.
				if (mRoute == null && TextUtils.equals(route.getId(), lastServerId)) {
					router.selectRoute(route);
				}
			}

			@Override
			public void onRouteSelected(final MediaRouter router, final RouteInfo route) {
				super.onRouteSelected(router, route);
				mRoute = route;
				// Saved so onRouteAdded can reselect the same receiver later; local listeners are
				// then told through the ON_ROUTE_SELECTED broadcast.
				PreferenceUtil.setString(KEY_SELECTED_DIAL_SERVER, route.getId());
				TvLocalBroadcastManager.getInstance().sendBroadcast(new Intent(ON_ROUTE_SELECTED));

			}

			@Override
			public void onRouteUnselected(final MediaRouter router, final RouteInfo route) {
				super.onRouteUnselected(router, route);
				mRoute = null;
				// Removing the key keeps this receiver from being selected automatically the next
				// time it is discovered.
				PreferenceUtil.removeKey(KEY_SELECTED_DIAL_SERVER);
				setPlaybackChannelIdToBeacon(null);
			}
		};
		mMediaRouter.addCallback(mSelector, mCallback, 0);

	}

	public static DialManager getInstance() {
		if (sInstance == null) {
			sInstance = new DialManager();
		}
		return sInstance;
	}

	private void setPlaybackChannelIdToBeacon(final String channelId) {
		// Does nothing until setService has supplied a service; a null channel id clears it on the
		// service.
		if (mBeaconService != null) {
			mBeaconService.setPlaybackChannelId(channelId);
		}
	}

	public void addMediaRouterButton(final Menu menu, @IdRes int menuItemId) {
		final MenuItem mediaRouteMenuItem = menu.findItem(menuItemId);
		// The found item must carry a MediaRouteActionProvider for the cast below; if the id is
		// not in the menu, the menu is left unchanged.
		if (mediaRouteMenuItem != null) {
			// Get the provider and hook it up to the action item.
			final MediaRouteActionProvider actionProvider = (MediaRouteActionProvider) MenuItemCompat
					.getActionProvider(mediaRouteMenuItem);

			// Set the route types that we want to show.
			actionProvider.setRouteSelector(getMediaRouteSelector());
		}
	}

	public void findRemocon() {
		if (mRoute != null) {
			setPlaybackChannelIdToBeacon(null);
			// The channel id is cleared first, then a status request with the fixed id REMOCON is
			// sent; the null callback means any reply is ignored.
			Intent intent = new Intent("android.media.intent.action.GET_STATUS");
			intent.putExtra("id", "REMOCON");
			intent.addCategory(DialMediaControlIntent.categoryForDial(mAppId));
			mRoute.sendControlRequest(intent, null);
		}
	}

	public MediaRouter.Callback getCallback() {
		return mCallback;
	}

	public MediaRouteSelector getMediaRouteSelector() {
		return mSelector;
	}

	public String getRouteName() {
		return mRoute != null ? mRoute.getName() : null;
	}

	public RouteInfo getSelectedRoute() {
		return mRoute;
	}

	public boolean isConnected() {
		return mRoute != null;
	}

	@Override
	public void onData(final String data) {
		if (mRoute != null && mProvider != null) {
			mProvider.sendBeacon(data);
		}
	}

	/**
	 * For example, play("42", "u", true) sets channel id 42 on the beacon service and sends a PLAY
	 * intent with id 42, type vod and user u; with isVod false the type is channel.
	 */
	public void play(final String Id, String user, boolean isVod) {
		if (mRoute != null) {
			setPlaybackChannelIdToBeacon(Id);
			Intent intent = new Intent("android.media.intent.action.PLAY");
			intent.addCategory(DialMediaControlIntent.categoryForDial(mAppId));
			intent.putExtra("id", Id);
			intent.putExtra("type", isVod ? "vod" : "channel");
			intent.putExtra("user", user);
			mRoute.sendControlRequest(intent, null);
		}
	}

	public void setService(final IMediaDialService beaconService) {
		mBeaconService = beaconService;
	}

	/**
	 * Clears the beacon's channel id before sending STOP, the same order play uses.
	 */
	public void stop() {
		if (mRoute != null) {
			setPlaybackChannelIdToBeacon(null);
			Intent intent = new Intent("android.media.intent.action.STOP");
			intent.addCategory(DialMediaControlIntent.categoryForDial(mAppId));
			mRoute.sendControlRequest(intent, null);
		}
	}
}
