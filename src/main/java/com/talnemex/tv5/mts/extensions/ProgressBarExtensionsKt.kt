/*
 * Fills a ProgressBar either with how far the current time is through an event or with a watched
 * fraction, and hides the bar when the needed data is missing.
 */
package com.talnemex.tv5.mts.extensions

import android.widget.ProgressBar
import com.talnemex.kotlin.extensions.view.visible
import com.talnemex.tv5.data.Event

fun ProgressBar.showEventTimeLine(event: Event?) {
    val start = event?.startTimestamp
    val end = event?.stopTimestamp
    if (start != null && end != null) {
        // With start 1000, end 3000 and now 2000, this gives 0.5 of max (50 of 100). Times before
        // the start clamp to 0, and times after the end clamp to max.
        progress = (((System.currentTimeMillis() - start).toFloat() / (end - start).toFloat()) * max)
            .toInt()
            .coerceAtLeast(0)
            .coerceAtMost(max)
        visible = true
    } else {
        visible = false
    }
}

fun ProgressBar.showWatchProgress(watchedProgress: Float?) {
    // A fraction of zero or below hides the bar. Otherwise 0.25 with max 100 gives 25.
    if (watchedProgress != null && watchedProgress > 0) {
        progress = (watchedProgress * max).toInt()
        visible = true
    } else {
        visible = false
    }
}
