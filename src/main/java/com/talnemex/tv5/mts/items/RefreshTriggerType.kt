package com.talnemex.tv5.mts.items

import java.io.Serializable

/**
 * The refresh rule for the segment
 */
sealed class RefreshTriggerType: Serializable {

    /**
     * Refresh segment every some time
     */
    data class Interval(val milliseconds: Int): RefreshTriggerType()
    /**
     * A refresh interval of -1 in Segment.fromDto maps here.
     */
    object WhenResumed : RefreshTriggerType()
    object Never : RefreshTriggerType()
}
