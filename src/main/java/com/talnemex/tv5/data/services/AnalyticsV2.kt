/*
 * Describes an analytics endpoint: its URL, a reporting interval in seconds and optional extra
 * parameters. The Gson field names map JSON keys onto these properties, and the class can also be
 * passed through an Android Parcel. Writing and reading follow one fixed field order, so
 * writeToParcel and each CREATOR must be changed together.
 */
package com.talnemex.tv5.data.services

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import com.talnemex.baselib.parcelables.BaseParcelable

data class AnalyticsV2(
    val url: String,
    @SerializedName("interval")
    val intervalSec: Int,
    @SerializedName("additional_parameters")
    val params: AdditionalParameters?
) : BaseParcelable() {
    /**
     * Writes url, then intervalSec, then the nullable params through writeParcelableItem. CREATOR
     * reads them back in that same order, using readParcelableItem.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(url)
        dest.writeInt(intervalSec)
        writeParcelableItem(params, flags, dest)
    }

    data class AdditionalParameters(
        @SerializedName("user_type")
        val userType: String?,
        @SerializedName("user_id")
        val userId: String?,
        @SerializedName("application_id")
        val applicationId: String?,
        @SerializedName("watch_session_id")
        val watchSessionId: String?,
        @SerializedName("resource_type")
        val resourceType: String?,
        @SerializedName("resource_uid")
        val resourceUid: String?
    ) : BaseParcelable() {
        /**
         * Writes the six nullable strings in the order createFromParcel reads them. Every field is
         * a String, so changing the order on one side would quietly put values into the wrong
         * fields instead of failing.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(userType)
            dest.writeString(userId)
            dest.writeString(applicationId)
            dest.writeString(watchSessionId)
            dest.writeString(resourceType)
            dest.writeString(resourceUid)
        }

        companion object CREATOR : Parcelable.Creator<AdditionalParameters> {
            override fun createFromParcel(source: Parcel) = AdditionalParameters(
                userType = source.readString(),
                userId = source.readString(),
                applicationId = source.readString(),
                watchSessionId = source.readString(),
                resourceType = source.readString(),
                resourceUid = source.readString()
            )

            override fun newArray(size: Int): Array<AdditionalParameters?> = arrayOfNulls(size)
        }
    }

    companion object CREATOR : Parcelable.Creator<AnalyticsV2> {
        /**
         * The constructor needs a non-null url, so readString()!! throws if the parcel holds null
         * there.
         */
        override fun createFromParcel(source: Parcel) = AnalyticsV2(
            url = source.readString()!!,
            intervalSec = source.readInt(),
            params = BaseParcelable.readParcelableItem(source, AdditionalParameters.CREATOR)
        )

        override fun newArray(size: Int): Array<AnalyticsV2?> = arrayOfNulls(size)
    }
}
