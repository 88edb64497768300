/*
 * Parcelable holder for a list of recommendation channels, serialised as a typed list of
 * RecommendationChannel.
 */
package com.talnemex.tv5.cattani.data

import android.os.Parcel
import android.os.Parcelable
import com.talnemex.tv5.data.BaseItem

data class RecommendationChannels(val recommendation_channels: List<RecommendationChannel>) :
    BaseItem() {

    companion object CREATOR : Parcelable.Creator<RecommendationChannels> {

        @JvmField
        val EMPTY = RecommendationChannels()

        override fun createFromParcel(parcel: Parcel): RecommendationChannels {
            return RecommendationChannels(parcel)
        }

        override fun newArray(size: Int): Array<RecommendationChannels?> {
            return arrayOfNulls(size)
        }
    }

    constructor() : this(emptyList())

    /**
     * createTypedArrayList returns null when a null list was written, and that case becomes an
     * empty list.
     */
    constructor(parcel: Parcel) : this(parcel.createTypedArrayList(RecommendationChannel.CREATOR) ?: emptyList())

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        super.writeToParcel(parcel, flags)
        // Written as a typed list so that the constructor can rebuild each element with
        // RecommendationChannel.CREATOR.
        parcel.writeTypedList(recommendation_channels)
    }
}
