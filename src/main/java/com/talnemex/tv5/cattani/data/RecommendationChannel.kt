/*
 * Parcelable recommendation channel with an id, name, type and images, rebuilt through its
 * companion creator.
 */
package com.talnemex.tv5.cattani.data

import android.os.Parcel
import android.os.Parcelable
import com.talnemex.baselib.parcelables.BaseParcelable
import com.talnemex.tv5.data.BaseItem

data class RecommendationChannel(
    var id: String,
    var name: String,
    var type: String,
    var images: Images
) : BaseItem() {

    companion object CREATOR : Parcelable.Creator<RecommendationChannel> {
        override fun createFromParcel(parcel: Parcel): RecommendationChannel {
            return RecommendationChannel(parcel)
        }

        override fun newArray(size: Int): Array<RecommendationChannel?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * Reads three strings and then the images, in the order writeToParcel emits them; a null
     * string throws at the non-null assertion.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        BaseParcelable.readParcelableItem(parcel, Images.CREATOR)
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        super.writeToParcel(parcel, flags)

        // Field order here must match the reads in the Parcel constructor, or values restore into
        // the wrong properties.
        parcel.writeString(id)
        parcel.writeString(name)
        parcel.writeString(type)
        BaseParcelable.writeParcelableItem(images, flags, parcel)
    }
}
