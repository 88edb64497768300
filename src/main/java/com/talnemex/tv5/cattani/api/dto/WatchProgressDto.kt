/*
 * Holds a nullable timestamp and duration, both null by default.
 */
package com.talnemex.tv5.cattani.api.dto

class WatchProgressDto (
    val timestamp: Long? = null,
    val duration: Long? = null
)
