/*
 * Caches EPG events per channel id and copies them into channel references inside segment lists.
 * loadEventsFor collects the epgIds once, then every five minutes requests only those lacking a
 * still-current cached event and not already known to have none, updating two shared collections.
 * Each Unit it emits, starting with one at subscription, signals that fillChannels on the same
 * list will return copies with the cached event and the scheduleUnavailable flag.
 */
package com.talnemex.tv5.mts.utils

import com.talnemex.tv5.cattani.mvp.interactors.GetCurrentEventsInteractor
import com.talnemex.tv5.data.Event
import com.talnemex.tv5.mts.items.SegmentItem
import com.talnemex.tv5.mts.items.SegmentWithItems
import rx.Observable
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

class CurrentEventsRefresher {

    /**
     * Maps epgId to the last event kept for it, which may no longer be current; entries are only
     * added or replaced, never removed.
     */
    private val currentEventsMap = ConcurrentHashMap<String, Event>()
    /**
     * Channels for which a successful request returned no event; they are never requested again
     * and are reported as scheduleUnavailable.
     */
    private val channelsWithoutEvents = HashSet<String>()

    private fun findChannelsIds(items: List<Any?>): Set<String> =
            HashSet<String>().apply {
                items.forEach { item ->
                    when (item) {
                        is SegmentItem.ChannelReference -> add(item.epgId)
                        is SegmentWithItems<*> -> item.items.filterIsInstance<SegmentItem.ChannelReference>().map { it.epgId }.forEach { add(it) }
                    }
                }
            }

    private fun fillChannel(channel: SegmentItem.ChannelReference) = channel.copy(
            currentEvent = currentEventsMap[channel.epgId],
            scheduleUnavailable = channelsWithoutEvents.contains(channel.epgId)
    )

    fun <T> loadEventsFor(items: List<T>): Observable<Unit> {
        val channelIds = findChannelsIds(items)
        // With no channel references there is nothing to poll, so one Unit is emitted and the
        // stream completes without repeating.
        if (channelIds.isEmpty()) return Observable.just(Unit)
        return Observable.just(Any())
                .map {
                    val now = System.currentTimeMillis()
                    val currentEvents = currentEventsMap
                            .filterValues { it.isCurrent(now) }
                            .keys
                    // Recomputed on every repeat: for ids A, B, C, where B is known empty and A
                    // holds a current event, only C is loaded.
                    channelIds - channelsWithoutEvents - currentEvents
                }
                .filter { it.isNotEmpty() }
                .flatMap { channelsToLoad ->
                    GetCurrentEventsInteractor.interact(channelsToLoad)
                            .map { allEvents ->
                                val now = System.currentTimeMillis()
                                // If a channel has several current events, associateBy keeps the
                                // last one in the list.
                                val currentEvents = allEvents.filter { it.isCurrent(now) }.associateBy { it.channelId }
                                // channels without a current event still get one of their loaded events
                                val filledEvents = currentEvents +
                                        allEvents.filter { it.channelId !in currentEvents }.associateBy { it.channelId }
                                // Requested channels with no loaded event land here and are
                                // filled as a stub; a failed request skips this step.
                                channelsWithoutEvents.addAll(channelsToLoad - filledEvents.keys)
                                currentEventsMap.putAll(filledEvents)
                            }
                            .onErrorReturn { Unit }
                            .toObservable()
                }
                .repeatWhen { it.delay(5, TimeUnit.MINUTES) }
                .startWith(Unit)
    }

    @Suppress("UNCHECKED_CAST")
    fun <T> fillChannels(items: List<T>): List<T> =
            items.map {
                when (it) {
                    is SegmentItem.ChannelReference -> fillChannel(it) as T
                    is SegmentWithItems<*> -> it.mapItems { if (it is SegmentItem.ChannelReference) fillChannel(it) else it } as T
                    else -> it
                }
            }
}
