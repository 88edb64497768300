/*
 * Handles a click on a segment item. A deeplink that is not blank is launched and reported to
 * analytics. Otherwise, openContentPage sends a local broadcast that opens the item's content
 * page. The broadcast action and extras depend on the item type.
 */
package com.talnemex.tv5.mts.utils

import android.net.Uri
import com.talnemex.kotlin.extensions.utils.actionIntent
import com.talnemex.tv5.cattani.data.Banner
import com.talnemex.tv5.cattani.utils.AnalyticsUtils
import com.talnemex.tv5.mts.items.SegmentItem
import com.talnemex.tv5.utils.UrlContentHelper
import com.talnemex.utils.TvLocalBroadcastManager

object NavigationHelper {

    fun handleClick(item: SegmentItem, vararg additionalParameters: Pair<String, Any?>) {
        // A null, empty or whitespace-only deeplink falls through to the content page branch.
        item.info.deeplink
            .takeUnless { it.isNullOrBlank() }
            ?.let { link ->
                // Deeplink handling
                UrlContentHelper.launchLink(link)
                AnalyticsUtils.sendEventWithAppUri("Deeplink", "interceptLink", Uri.parse(link))
                // Banners also send a click-deeplink analytics event with their name and item id.
                if (item.info.type == "banner") {
                    Banner.sendAnalyticsClickDeeplink(item.info.name, link, item.id)
                }
            }
            ?: run {
                // Open page with content details
                openContentPage(item, *additionalParameters)
            }
    }

    private fun openContentPage(item: SegmentItem, vararg additionalParameters: Pair<String, Any?>) {
        // For "series", the id is sent under action_show_series. For "episode", the same action is
        // used, the id is passed again as episode_id and force_open_episode is set. Any other type
        // goes to the player-with-details action, together with its type string.
        when (item.info.type) {
            "series" -> actionIntent(
                    "action_show_series",
                    "id" to item.info.id,
                    *additionalParameters).apply {
                // Every branch passes the caller's extra pairs after its fixed pairs, and then
                // adds the access level and age restriction as intent extras.
                putExtra("access_level", item.info.accessLevel)
                putExtra("required_age", item.info.ageRestriction)
            }
                .let { TvLocalBroadcastManager.getInstance().sendBroadcast(it) }
            "episode" -> actionIntent(
                    "action_show_series",
                    "id" to item.info.id,
                    "type" to "episode",
                    "episode_id" to item.info.id,
                    "force_open_episode" to true,
                    *additionalParameters).apply {
                putExtra("access_level", item.info.accessLevel)
                putExtra("required_age", item.info.ageRestriction)
            }
                .let { TvLocalBroadcastManager.getInstance().sendBroadcast(it) }
            else -> actionIntent(
                    "fr_tag_player_with_details",
                    "id" to item.info.id,
                    "type" to item.info.type,
                    *additionalParameters).apply {
                putExtra("access_level", item.info.accessLevel)
                putExtra("required_age", item.info.ageRestriction)
            }
                .let { TvLocalBroadcastManager.getInstance().sendBroadcast(it) }
        }
    }
}
