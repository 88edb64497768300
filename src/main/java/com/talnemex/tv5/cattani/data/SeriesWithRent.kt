/*
 * Pairs a series with its rental record and exposes the pair as IContent by forwarding every
 * content getter, image lookup and favourite-state call to the series. Both parts default to their
 * EMPTY instances, and only the Parcel constructor replaces them. Parceling writes the series and
 * then the rent as self-describing parcelables. The companion supplies the creator, an EMPTY
 * instance and the TYPE code.
 */
package com.talnemex.tv5.cattani.data

import android.os.Parcel
import android.os.Parcelable
import android.support.v4.media.RatingCompat
import com.talnemex.baselib.mediacontent.CertificationRating
import com.talnemex.baselib.mediacontent.ImageMap
import com.talnemex.baselib.parcelables.BaseParcelable
import com.talnemex.baselib.parcelables.IImage
import rx.Observable

// [Series] together with its [Rent]; content calls are delegated to the series
class SeriesWithRent(
    series: Series = Series.EMPTY,
    rent: Rent = Rent.EMPTY
) : BaseParcelable(), IContent {

    /**
     * The setter is private, so after construction only the Parcel constructor reassigns this
     * property or rent.
     */
    var series: Series = series
        private set
    var rent: Rent = rent
        private set

    override fun getName(): String = series.name

    override fun getTitle(): String = series.title

    override fun getSubtitle(): String = series.subtitle

    override fun getDescription(): String = series.description

    override fun getId(): String = series.id

    override fun getImageMap(): ImageMap = series.imageMap

    override fun getProductionYear(): String = series.productionYear

    override fun getDuration(): Int = series.duration

    override fun getCertificationRatings(): List<CertificationRating> = series.certificationRatings

    override fun getMediaRating(): RatingCompat = series.mediaRating

    override fun getGenres(): List<com.talnemex.baselib.mediacontent.Genre> = series.genres

    override fun getSections(): List<String> = series.sections

    override fun getAccessLevel(): Int = series.accessLevel

    override fun getPlanState(): Int = series.planState

    override fun getAvailablePlans(): List<com.talnemex.baselib.mediacontent.Plan> = series.availablePlans

    override fun getAgeRestriction(): AgeRestriction = series.ageRestriction

    /**
     * Both favourite calls return the series' Observable directly, so subscribers see the series'
     * own state.
     */
    override fun getFavouriteState(): Observable<Boolean> = series.favouriteState

    override fun setFavouriteState(newState: Boolean): Observable<Boolean> =
        series.setFavouriteState(newState)

    /**
     * This overload takes a single nullable type; the vararg overload at the end of the class
     * forwards to the series in the same way.
     */
    override fun getImage(type: String?) =
        series.getImage(type)

    override fun getTvImage(imageType: Int): IImage? =
        series.getTvImage(imageType)

    companion object {
        const val TYPE = 124

        @JvmField
        val EMPTY = SeriesWithRent()

        @JvmField
        val CREATOR: Parcelable.Creator<SeriesWithRent> =
            object : Parcelable.Creator<SeriesWithRent> {
                override fun createFromParcel(parcel: Parcel) = SeriesWithRent(parcel)

                override fun newArray(size: Int) = arrayOfNulls<SeriesWithRent?>(size)
            }
    }

    /**
     * Starts from the EMPTY defaults, then replaces both parts with the parcelables read in the
     * order writeToParcel wrote them.
     */
    constructor(parcel: Parcel) : this() {
        series = parcel.readParcelable(Series::class.java.classLoader)
        rent = parcel.readParcelable(Rent::class.java.classLoader)
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // writeParcelable records each object's class name, so the reader can find the right
        // creator through the class loader it is given.
        dest.writeParcelable(series, flags)
        dest.writeParcelable(rent, flags)
    }

    override fun describeContents() = TYPE

    override fun getImage(vararg type: String) =
        series.getImage(*type)
}
