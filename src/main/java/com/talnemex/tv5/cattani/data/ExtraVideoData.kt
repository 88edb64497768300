/*
 * Parcelable extra-video item that extends image-bearing base data with a kind string and a
 * duration, exposed through ExtraVideo. Its companion is the Parcel creator and also holds an
 * EMPTY instance and the TYPE code that describeContents reports.
 */
package com.talnemex.tv5.cattani.data

import android.os.Parcel
import android.os.Parcelable
import com.talnemex.baselib.mediacontent.ExtraVideo

class ExtraVideoData : BaseDataImages, ExtraVideo {

    companion object CREATOR : Parcelable.Creator<ExtraVideoData> {
        @JvmField
        val EMPTY = ExtraVideoData()

        const val TYPE = 123

        override fun createFromParcel(parcel: Parcel): ExtraVideoData {
            return ExtraVideoData(parcel)
        }

        override fun newArray(size: Int): Array<ExtraVideoData?> {
            return arrayOfNulls(size)
        }
    }

    var kind: String? = null
        get() = field ?: ""

    /**
     * Only set when restored from a Parcel; otherwise it stays 0.
     */
    private var duration = 0
    override fun getDuration() = duration

    constructor() : super()

    /**
     * Reads the base fields first, then kind and duration, in the same order that writeToParcel
     * emits them.
     */
    constructor(parcel: Parcel) : super(parcel) {
        kind = parcel.readString()
        duration = parcel.readInt()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        super.writeToParcel(parcel, flags)

        parcel.writeString(kind)
        parcel.writeInt(duration)
    }

    override fun getType() =
        kind ?: ""

    override fun describeContents(): Int {
        return TYPE
    }
}
