/*
 * Episode data model: it holds an episode's number, its parent series and season (as ids and as
 * optional attached objects), release and availability dates, duration, free flag and web URL.
 * Getters replace nulls with empty strings or the shared `EMPTY` placeholders, so callers need no
 * null checks. Ratings, certifications and genres are delegated to the attached `Series`, and the
 * season number to `Season`. Parcelling writes the superclass part first, then this class's fields
 * in a fixed order that the private `Parcel` constructor reads back in the same order.
 */
package com.talnemex.tv5.cattani.data;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.media.RatingCompat;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.talnemex.baselib.mediacontent.CertificationRating;
import com.talnemex.baselib.mediacontent.ImageMap;
import com.talnemex.baselib.mediacontent.Quote;
import com.talnemex.baselib.parcelables.BaseParcelable;
import com.talnemex.baselib.parcelables.IImage;
import com.talnemex.tv5.cattani.ConfigManager;
import com.talnemex.tv5.cattani.loaders.WatchProgressPreloadCache;
import com.talnemex.tv5.data.BaseData;
import com.talnemex.tv5.data.interfaces.IMediaInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class Episode extends BaseDataRated implements IContent, IMediaInfo, com.talnemex.baselib.mediacontent.Episode <Stream, Meta, ItemsCollection> {


	@NonNull
	public String getSeasonId() {
		return season_id == null ? "" : season_id;
	}

	@NonNull
	public String getSeriesId() {
		return series_id == null ? "" : series_id;
	}

	public int getNumber() {
		return number;
	}

	@Override
	public int getEpisodeNumber() {
		return number;
	}

	public String getWebUrl() {
		return TextUtils.isEmpty(web_url) ? "" : web_url;
	}


	@Override
	public float getWatchProgressInPercents() {
		// Watch progress is not stored on the episode or parcelled; it is looked up in
		// `WatchProgressPreloadCache` by id on every call.
		return WatchProgressPreloadCache.getLastWatchProgress(getId());
	}

	/**
	 * Returned by `describeContents`, so it acts as a type tag rather than a flags bitmask.
	 */
	public static final int TYPE = 105;
	private int number;
	private String series_id;
	private String season_id;
	private ArrayList<String> sections;
	private Series series;
	private String web_url;
	private Date available_since;
	private String published_at;
	private boolean free;
	private int duration;
	private Season season;

	public Date getAvailableSince() {
		return available_since;
	}

	@Override
	public ArrayList<String> getSections() {
		// A null or empty list falls back to a fresh list built by
		// `BaseData.createStringList("series")`, so callers always get a non-empty value.
		return sections != null && !sections.isEmpty() ? sections : BaseData.createStringList("series");
	}

	@NonNull
	@Override
	public Series getSeries() {
		// Falls back to `Series.EMPTY`, which lets the rating, certification and genre methods
		// below delegate without null checks.
		return series != null ? series : Series.EMPTY;
	}

	@NonNull
	@Override
	public String getReleaseDate() {
		return published_at == null ? "" : published_at;
	}

	@NonNull
	public Season getSeason() {
		return season != null ? season : Season.EMPTY;
	}

	public boolean isFree() {
		return free;
	}

	@Override
	public int getDuration() {
		return duration;
	}

	@Override
	public int describeContents() {
		return TYPE;
	}

	@Override
	public String toString() {
		return "Episode [number=" + number + ", series_id=" + series_id + ", season_id=" + season_id + ", id=" + id
				+ ", name=" + name + ",web_url=" + web_url + "]";
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Superclass state goes first, and the field order here must match the constructor at 146
		// exactly; adding a field means changing both.
		super.writeToParcel(dest, flags);
		dest.writeInt(number);
		dest.writeString(series_id);
		dest.writeString(season_id);
		dest.writeString(published_at);
		// Dates and nested parcelables use `BaseParcelable` helpers, paired with `readDate` and
		// `readParcelableItem` in the constructor.
		BaseParcelable.writeDate(available_since, dest);
		dest.writeInt(duration);
		dest.writeStringList(sections);
		BaseParcelable.writeParcelableItem(series, flags, dest);
		BaseParcelable.writeParcelableItem(season, flags, dest);
		dest.writeString(web_url);
		// The boolean is stored as a byte and read back as `!= 0`.
		dest.writeByte((byte) (free ? 1 : 0));
	}

	public Episode() {
	}

	/**
	 * Attaching a series or season changes `getSeries`, `getProductionYear`, ratings and genres,
	 * but not `equals` or `hashCode`, which use only the ids.
	 */
	public void setSeries(Series series) {
		this.series = series;
	}

	public void setSeason(Season season) {
		this.season = season;
	}

	private Episode(Parcel in) {
		super(in);
		number = in.readInt();
		series_id = in.readString();
		season_id = in.readString();
		published_at = in.readString();
		available_since = BaseParcelable.readDate(in);
		duration = in.readInt();
		sections = in.createStringArrayList();
		series = BaseParcelable.readParcelableItem(in, Series.CREATOR);
		season = BaseParcelable.readParcelableItem(in, Season.CREATOR);
		web_url = in.readString();
		free = in.readByte() != 0;
	}

	public static final Parcelable.Creator<Episode> CREATOR = new Parcelable.Creator<Episode>() {

		@Override
		public Episode createFromParcel(Parcel source) {
			return new Episode(source);
		}

		@Override
		public Episode[] newArray(int size) {
			return new Episode[size];
		}
	};

	/**
	 * One shared instance: calling `setSeries` or `setSeason` on it would change it for every
	 * holder.
	 */
	public static final Episode EMPTY = new Episode();

	@Override
	public boolean isSoon() {
		// True only when `available_since` is strictly after `ConfigManager`'s current timestamp;
		// a null date means not soon. For example, a date one hour ahead gives true, and a date
		// now or earlier gives false.
		return available_since != null && available_since.getTime() > ConfigManager.getCurrentTimestamp();
	}

	@NonNull
	@Override
	public String getProductionYear() {
		// Checks the raw fields: the season's year wins, then the series production year,
		// otherwise "". For example, an attached season with year 2019 yields "2019" even if a
		// series is also set.
		return season != null ? String.valueOf(getSeason().getYear()) : (series != null ? getSeries().getProductionYear() : "");
	}

	@NonNull
	@Override
	public String getOriginalName() {
		return "";
	}

	@NonNull
	@Override
	public String getSubtitle() {
		// The subtitle is the meta info's original title, not a field of this class.
		return getMetaInfo().getOriginalTitle();
	}

	@Override
	public int getPlanState() {
		return 0;
	}

	@NonNull
	@Override
	public List<? extends com.talnemex.baselib.mediacontent.Plan> getAvailablePlans() {
		return Collections.emptyList();
	}

	@NonNull
	@Override
	public RatingCompat getMediaRating() {
		// Without an attached series, these values come from `Series.EMPTY`.
		return getSeries().getMediaRating();
	}

	@NonNull
	@Override
	public List<? extends CertificationRating> getCertificationRatings() {
		return getSeries().getCertificationRatings();
	}

	@NonNull
	@Override
	public List<? extends Quote> getQuotes() {
		return Collections.emptyList();
	}

	@NonNull
	@Override
	public List<? extends com.talnemex.baselib.mediacontent.Genre> getGenres() {
		return getSeries().getGenres();
	}

	public int getDurationSec() {
		return duration;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		// The superclass comparison runs first; the exact-class check that follows means no
		// subclass instance is ever equal to an `Episode`.
		if (!super.equals(o)) return false;
		Class<?> oClass = o.getClass();
		if (Episode.class != oClass) return false;
		Episode episode = (Episode) o;
		if (number != episode.number) return false;
		// The ids are compared null-safely: two null ids match, and a null never matches a
		// non-null id.
		if (season_id == null) {
			if (episode.season_id != null) return false;
		} else if (!season_id.equals(episode.season_id)) return false;
		if (series_id == null) {
			if (episode.series_id != null) return false;
		} else if (!series_id.equals(episode.series_id)) return false;
		if (duration != episode.duration) return false;
		return true;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		// Hashes the same fields that `equals` compares, on top of the superclass hash, so equal
		// episodes hash alike.
		int result = super.hashCode();
		result = prime * result + number;
		result = prime * result + (season_id == null ? 0 : season_id.hashCode());
		result = prime * result + (series_id == null ? 0 : series_id.hashCode());
		result = prime * result + duration;

		return result;
	}

	@NonNull
	@Override
	public ImageMap getImageMap() {
		// The episode itself implements `ImageMap` through `IContent`, so it returns itself.
		return this;
	}

	@Override
	public void writeToMediaInfoBundle(Bundle bundle) {
		bundle.putString("id", getId());
		// `parent_id` is the raw `series_id` and may be null, unlike `getSeriesId()`. The subtitle
		// is the description.
		bundle.putString("parent_id", series_id);
		bundle.putString("title", getName());
		bundle.putString("subtitle", getDescription());
		bundle.putBoolean("is_live", false);
		bundle.putString("object", "episode");
		// Falls back to the screenshot when the poster is missing or empty; the screenshot may
		// still be null. The same image is stored under both poster keys.
		IImage image = getImage("poster");
		if (image == null || image.isEmpty())
			image = getImage("screenshot");
		bundle.putParcelable("poster", image);
		bundle.putParcelable("v_poster", image);
	}

	@Override
	public int getSeasonNumber() {
		return getSeason().getNumber();
	}


}
