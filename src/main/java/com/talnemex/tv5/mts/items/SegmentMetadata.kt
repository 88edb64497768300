/*
 * Wraps a list of filters in a serializable value.
 */
package com.talnemex.tv5.mts.items

import java.io.Serializable

data class SegmentMetadata(val filters: List<Filter>): Serializable
