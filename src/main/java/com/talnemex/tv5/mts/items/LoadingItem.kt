/*
 * Empty class with no fields or members, so its instances carry no data.
 */
package com.talnemex.tv5.mts.items

class LoadingItem
