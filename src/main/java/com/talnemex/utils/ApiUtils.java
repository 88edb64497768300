/*
 * Wraps Android view, list, bundle and web view calls so each picks the newer or older framework
 * method for the running SDK level, or returns the caller's default when the newer method is
 * missing. The version checks are either evaluated once into static flags here or read from
 * ApiHelper flags. Every method is static and keeps no state beyond those flags, and most return
 * early when the target object is null.
 */
package com.talnemex.utils;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ExpandableListView;

/**
 * Helper class to make decisions about API available. Used to detect is API available.
 */
@SuppressLint("NewApi")
public class ApiUtils {
	private static final String TAG = "ApiUtils";
	
	/**
	 * Evaluated once at class load from SDK_INT, so each helper below pays only a boolean test per
	 * call.
	 */
	private static final boolean HAS_WEB_VIEW_ON_PAUSE_RESUME = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	private static final boolean HAS_EXP_LIST_VIEW_EXPAND_GROUP = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
	private static final boolean HAS_COLOR_DRAWABLE_GET_COLOR = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;

	/**
	 * From Ice Cream Sandwich on, the group expands with animation (second argument true); older
	 * levels use the one-argument form. A null list is a no-op.
	 */
	public static final void expandGroup(ExpandableListView list, int groupPos) {
		if (list == null) return;
		if (HAS_EXP_LIST_VIEW_EXPAND_GROUP) {
			list.expandGroup(groupPos, true);
		}
		else {
			list.expandGroup(groupPos);
		}
	}

	/**
	 * Returns def both below Honeycomb and for a null drawable. For example, getColor(null, 0)
	 * gives 0 whatever the API level.
	 */
	public static int getColor(final ColorDrawable d, final int def) {
		if (!HAS_COLOR_DRAWABLE_GET_COLOR || d == null) return def;
		return d.getColor();
	}

	/**
	 * The fallback emulates the two-argument overload by mapping a null result to def. Both paths
	 * return def for a missing key.
	 */
	public static String getString(final Bundle b, final String key, final String def) {
		if (b == null) return def;
		if (ApiHelper.HAS_BUNDLE_GET_STRING) {
			return b.getString(key, def);
		}
		else {
			String result = b.getString(key);
			if (result == null) return def;
			else return result;
		}
	}

	/**
	 * Below Honeycomb this always reports false, whatever state the view is in.
	 */
	public static final boolean isDirty(final View v) {
		if (v == null) return false;
		
		int sdk = Build.VERSION.SDK_INT;
		if (sdk < Build.VERSION_CODES.HONEYCOMB) {
			return false;
		}
		else {
			return v.isDirty();
		}
	}
	
	public static void setBackground(final View view, final Drawable drawable) {
		if (view == null) return;
		if (ApiHelper.HAS_SET_BACKGROUND) {
			view.setBackground(drawable);
		}
		else {
			view.setBackgroundDrawable(drawable);
		}
	}
	
	/**
	 * Helper to set system ui visibility flags for some immersive modes.
	 * @param view Target view
	 * @param lowProfile If true, all flags are cleared; otherwise system bars are hidden
	 */
	public static void setSystemUiVisibilityFlags(final View view, final boolean lowProfile) {
		// When lowProfile is true, visibility stays 0, so the call at the end clears every flag.
		// The layout and navigation flags only reach visibility in the non-lowProfile branch.
		int visibility = 0;
		int layoutFlags = 0;
		int navigationFlags = 0;
		// Stable and hide-navigation layout flags are added only from API 16 without a honeycomb
		// navigation bar.
		if (!ApiHelper.HAS_HONEYCOMB_NAVIGATION_BAR && ApiHelper.api(16)) {
			layoutFlags = android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE;

			if (!lowProfile) {
				navigationFlags = android.view.View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
			}
		}

		layoutFlags |= android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
		if (!lowProfile) {
			navigationFlags |= android.view.View.SYSTEM_UI_FLAG_LOW_PROFILE;
			if (!ApiHelper.HAS_HONEYCOMB_NAVIGATION_BAR) {
				navigationFlags |= android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
				layoutFlags |= android.view.View.SYSTEM_UI_FLAG_FULLSCREEN;
				if (ApiHelper.HAS_IMMERSIVE_MODE) {
					layoutFlags |= android.view.View.SYSTEM_UI_FLAG_IMMERSIVE;
				}
			}
			// For example, at API 16 or higher with no honeycomb navigation bar, no hardware bar
			// and immersive mode available, the result combines LAYOUT_STABLE, LAYOUT_FULLSCREEN,
			// FULLSCREEN, IMMERSIVE, LAYOUT_HIDE_NAVIGATION, LOW_PROFILE and HIDE_NAVIGATION.
			visibility = layoutFlags;
			// navigation related flags are applied only without a hardware navigation bar
			if (!ApiHelper.HAS_HARDWARE_NAVIGATION_BAR) {
				visibility |= navigationFlags;
			}
		}
		// The view must be non-null here.
		view.setSystemUiVisibility(visibility);
	}
	
	/**
	 * Acts only when system UI visibility is supported, there is no hardware navigation bar, SDK
	 * is below 19 and the view is non-null. It flips only the LOW_PROFILE bit and leaves the other
	 * bits as they are, and it writes only when the value changes. For example, current 0 with low
	 * true gives LOW_PROFILE.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static final void tabletStatusBar(final View view, final boolean low) {
		if (ApiHelper.HAS_SET_SYSTEM_UI_VISIBILITY) {
			if (!ApiHelper.HAS_HARDWARE_NAVIGATION_BAR) {
				if (Build.VERSION.SDK_INT < 19) {
					if (view != null) {
						int current = view.getSystemUiVisibility();
						int val;
						if (low)
							val = current | View.SYSTEM_UI_FLAG_LOW_PROFILE;
						else
							val = current & ~View.SYSTEM_UI_FLAG_LOW_PROFILE;
						if (val != current) view.setSystemUiVisibility(val);
					}
				}
			}
		}
	}
	
	/**
	 * A no-op below Honeycomb or for a null view, and the same holds for webViewOnResume.
	 */
	public static final void webViewOnPause(final WebView v) {
		if (HAS_WEB_VIEW_ON_PAUSE_RESUME) {
			if (v != null) v.onPause();
		}
	}
	
	public static final void webViewOnResume(final WebView v) {
		if (HAS_WEB_VIEW_ON_PAUSE_RESUME) {
			if (v != null) v.onResume();
		}
	}
}
