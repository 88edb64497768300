/*
 * Single callback that asks an implementer to load more items.
 */
package com.talnemex.tv5.mts.mvp.interactor.incremental

interface CanHandleScrollNearToEnd {
    fun handleScrollNearToEnd()
}
