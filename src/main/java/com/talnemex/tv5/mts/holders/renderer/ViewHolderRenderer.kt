/*
 * The common contract that every renderer here implements: bind one id-bearing item to views.
 */
package com.talnemex.tv5.mts.holders.renderer

import com.talnemex.difflist.WithId

interface ViewHolderRenderer<T: WithId> {
    fun render(item: T)
}
