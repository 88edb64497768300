/*
 * String tags for locating the route mini-controller, route player behavior and custom message
 * dialog fragments.
 */
package com.talnemex.tv5.fragment.base;

public class FragmentTags {
	public static final String TAG_ROUTE_MINI_CONTROLLER = "tag_route_mini_controller";
	public static final String TAG_ROUTE_PLAYER_BEHAVIOR = "tag_route_player_behavior";
	public static final String TAG_CUSTOM_MESSAGE = "tag_custom_message_dialog";
}
