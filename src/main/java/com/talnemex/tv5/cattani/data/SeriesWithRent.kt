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
     * Private setters let the parcel constructor replace the defaults after it delegates to the
     * primary constructor.
     */
    var series: Series = series
        private set
    var rent: Rent = rent
        private set

    override val name: String
        get() = series.name

    override val title: String
        get() = series.title

    override val subtitle: String
        get() = series.subtitle

    override val description: String
        get() = series.description

    override val id: String
        get() = series.id

    override val imageMap: ImageMap
        get() = series.imageMap

    override val productionYear: String
        get() = series.productionYear

    override val duration: Int
        get() = series.duration

    override val certificationRatings: List<CertificationRating>
        get() = series.certificationRatings

    override val mediaRating: RatingCompat
        get() = series.mediaRating

    override val genres: List<com.talnemex.baselib.mediacontent.Genre>
        get() = series.genres

    override val sections: List<String>
        get() = series.sections

    override val accessLevel: Int
        get() = series.accessLevel

    override val planState: Int
        get() = series.planState

    override val availablePlans: List<com.talnemex.baselib.mediacontent.Plan>
        get() = series.availablePlans

    override val ageRestriction: AgeRestriction
        get() = series.ageRestriction

    override val favouriteState: Observable<Boolean>
        get() = series.favouriteState

    override fun setFavouriteState(newState: Boolean): Observable<Boolean> =
        series.setFavouriteState(newState)

    override fun getImage(type: String?) =
        series.getImage(type)

    override fun getTvImage(imageType: Int): IImage? =
        series.getTvImage(imageType)

    companion object {
        const val TYPE = 124

        // Built from Series.EMPTY and Rent.EMPTY through the default arguments.
        @JvmField
        val EMPTY = SeriesWithRent()

        // @JvmField exposes CREATOR as a static field, which Android's Parcelable lookup requires.
        @JvmField
        val CREATOR: Parcelable.Creator<SeriesWithRent> =
            object : Parcelable.Creator<SeriesWithRent> {
                override fun createFromParcel(parcel: Parcel) = SeriesWithRent(parcel)

                override fun newArray(size: Int) = arrayOfNulls<SeriesWithRent?>(size)
            }
    }

    /**
     * Reads series then rent, the same order writeToParcel writes them; changing either side alone
     * breaks unparcelling.
     */
    constructor(parcel: Parcel) : this() {
        series = parcel.readParcelable(Series::class.java.classLoader)
        rent = parcel.readParcelable(Rent::class.java.classLoader)
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeParcelable(series, flags)
        dest.writeParcelable(rent, flags)
    }

    override fun describeContents() = TYPE

    override fun getImage(vararg type: String) =
        series.getImage(*type)
}
