/*
 * Requests current events for the given ids at the configured timestamp, converts each response
 * item to an Event and caches the list on success.
 */
package com.talnemex.tv5.mts.mvp.interactor

import com.talnemex.kotlin.extensions.utils.bundleOf
import com.talnemex.libcommonutils.time.DateFormatHelper
import com.talnemex.tv5.cattani.ConfigManager
import com.talnemex.tv5.cattani.api.Api
import com.talnemex.tv5.cattani.utils.CastsHelper
import com.talnemex.tv5.data.Event
import com.talnemex.tv5.loaders.CastsPreloadCache
import rx.Single

object GetCurrentEventsInteractor {

    /**
     * Ids go out as one comma-joined string, so [a, b] becomes "a,b".
     */
    fun interact(ids: Collection<String>): Single<List<Event>> =
            Api.epgApi
                    .currentEvents(ids.joinToString(","), DateFormatHelper.formatDateString(ConfigManager.getCurrentTimestamp()))
                    .map { it.data.map(CastsHelper::createEventFromDto) }
                    .doOnSuccess { CastsPreloadCache.getInstance().cacheData(bundleOf("items" to it)) }
}
