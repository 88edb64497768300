/*
 * JSON body for FavoritesApiInterface.changeOrder, sent as an items list.
 */
package com.talnemex.tv5.cattani.api

data class ChangeOrderBody(
        val items: List<List<String>>
)
