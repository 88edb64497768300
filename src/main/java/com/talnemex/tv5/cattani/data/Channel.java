/*
 * Channel content item built on BaseDataImages. It reports type code 101 from describeContents,
 * and getChannelsIds relies on that code to gather EPG ids from mixed content lists. Getters
 * replace missing values with EMPTY singletons, empty lists, "" or a default "channels" section.
 * TV image types map onto the "preview" and "logo" images. Parceling appends the channel fields
 * after the superclass state, puts a presence byte before each nullable list, and the private
 * Parcel constructor reads back in the same order.
 */
package com.talnemex.tv5.cattani.data;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.media.RatingCompat;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;
import com.talnemex.baselib.mediacontent.CertificationRating;
import com.talnemex.baselib.mediacontent.IBase;
import com.talnemex.baselib.mediacontent.ImageMap;
import com.talnemex.baselib.mediacontent.simple.SimpleCertificationRating;
import com.talnemex.baselib.parcelables.BaseParcelable;
import com.talnemex.baselib.parcelables.IImage;
import com.talnemex.tv5.data.BaseData;
import com.talnemex.tv5.data.interfaces.IMediaInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class Channel
        extends BaseDataImages
        implements IContent, IMediaInfo, com.talnemex.baselib.mediacontent.Channel<Stream, Meta, ItemsCollection> {

    /**
     * Returned by describeContents and compared against describeContents() in getChannelsIds to
     * recognise channels.
     */
    public static final int TYPE = 101;
    // ///////////////////////////////////////////////////////////////////////////
    // Constants
    // ///////////////////////////////////////////////////////////////////////////
    public static final Parcelable.Creator<Channel> CREATOR = new Parcelable.Creator<Channel>() {

        @Override
        public Channel createFromParcel(Parcel source) {
            return new Channel(source);
        }

        @Override
        public Channel[] newArray(int size) {
            return new Channel[size];
        }
    };

    /**
     * Built by the no-argument constructor, so every field keeps its default and the getters fall
     * back to their empty values.
     */
    public static final Channel EMPTY = new Channel();

    // ///////////////////////////////////////////////////////////////////////////
    // Fields
    // ///////////////////////////////////////////////////////////////////////////

    private Language language;

    private Rating rating;

    private ArrayList<String> plan_ids;

    private long catchup_period;

    private ArrayList<Rent> rents;

    private String epg_id;

    private boolean free;

    private String remote_button_id;

    private ArrayList<String> sections;

    /**
     * Maps the JSON key "new", which is a Java keyword and cannot be used as a field name.
     */
    @SerializedName("new")
    private boolean is_new;

    private ArrayList<BaseNamedItem> genres;

    private String web_url;

    public Channel() {
    }

    // ///////////////////////////////////////////////////////////////////////////
    // Tools
    // ///////////////////////////////////////////////////////////////////////////

    public static void getChannelsIds(final Set<String> result, final Collection<? extends IContent> items) {
        // Adds into the caller's set, so repeated ids collapse, and recurses into item collections
        // at any depth. Items with other type codes are ignored. A channel whose epg_id is null
        // adds null, which only works if the set accepts null.
        if (items != null) {
            for (final IContent item : items) {
                if (item != null) {
                    // 111: watched channel, 106: items collection
                    if (item.describeContents() == IBase.TYPE_WATCHED_CHANNEL) {
                        // A watched channel is unwrapped through getItem, and the result is cast
                        // directly to Channel.
                        result.add(((Channel) ((WatchedChannel) item).getItem()).getEpgId());
                    } else if (item.describeContents() == Channel.TYPE) {
                        result.add(((Channel) item).getEpgId());
                    } else if (item.describeContents() == IBase.TYPE_COLLECTION) {
                        getChannelsIds(result, ((ItemsCollection) item).getItems());
                    }
                }
            }
        }
    }

    // ///////////////////////////////////////////////////////////////////////////
    // Getters/Setters
    // ///////////////////////////////////////////////////////////////////////////

    @Override
    @NonNull
    public Language getLanguage() {
        return language != null ? language : Language.EMPTY;
    }

    @Override
    public Rating getRating() {
        return rating != null ? rating : Rating.EMPTY;
    }

    public ArrayList<String> getPlanIds() {
        // When the field is null a new empty list is returned each time, so anything added to it
        // is not kept; otherwise the field itself is returned.
        return plan_ids != null ? plan_ids : new ArrayList<String>(0);
    }

    public ArrayList<String> getSections() {
        // A null or empty sections field falls back to a list built from the single value
        // "channels".
        return sections != null && !sections.isEmpty()
                ? sections
                : BaseData.createStringList("channels");
    }

    public String getEpgId() {
        return epg_id;
    }

    public String getRemoteButtonId() {
        return remote_button_id;
    }

    public boolean getIsNew() {
        return is_new;
    }

    public boolean getFree() {
        return free;
    }

    public String getWebUrl() {
        // Both null and "" come back as "".
        return TextUtils.isEmpty(web_url) ? "" : web_url;
    }


    @Override
    @NonNull
    public List<? extends com.talnemex.baselib.mediacontent.Genre> getGenres() {
        // The stored BaseNamedItem list is returned directly; the empty list is cast only to
        // satisfy the generic return type.
        return genres == null ? Collections.<com.talnemex.baselib.mediacontent.Genre>emptyList() : genres;
    }

    @Override
    @NonNull
    public List<? extends com.talnemex.baselib.mediacontent.Plan> getAvailablePlans() {
        return Collections.emptyList();
    }

    @Override
    @NonNull
    public List<? extends CertificationRating> getCertificationRatings() {
        // Derived from the age restriction's rating tag, not from a stored field.
        return SimpleCertificationRating.fromTag(getAgeRestriction().getRating());
    }

    @Override
    @NonNull
    public RatingCompat getMediaRating() {
        // Builds a five-star rating from the stored Rating's value, or from Rating.EMPTY when none
        // is stored.
        return RatingCompat.newStarRating(RatingCompat.RATING_5_STARS, getRating().getValue());
    }

    @Override
    @NonNull
    public ImageMap getImageMap() {
        // The channel itself, through BaseDataImages, serves as the image map.
        return this;
    }

    @Override
    @NonNull
    public String getProductionYear() {
        return "";
    }

    @NonNull
    @Override
    public String getSubtitle() {
        return "";
    }

    @Nullable
    @Override
    public IImage getTvImage(int tvImageType) {
        IImage image;
        // Types 0 to 2 all use the live preview and type 3 uses the logo; any other type gives
        // null.
        switch (tvImageType) {
            case 0:
            case 1:
            case 2:
                image = getLivePreview();
                break;
            case 3:
                image = getImage("logo");
                break;
            default:
                image = null;
                break;
        }
        // If the lookup returns the Image.EMPTY placeholder, null is returned instead, so callers
        // only need a null check.
        return image == Image.EMPTY ? null : image;
    }

    @NonNull
    @Override
    public IImage getLivePreview() {
        return getImage("preview");
    }

    public long getCatchupPeriod() {
        return catchup_period;
    }

    @Override
    public String toString() {
        return "Channel [language=" + language + ", rating=" + rating + ", plan_ids=" + plan_ids + ", rents="
                + rents + ", epg_id=" + epg_id + ", remote_button_id=" + remote_button_id + ", images=" + images
                + ", id=" + id + ", name=" + name + ", description=" + description + ", getAgeRestriction()="
                + getAgeRestriction() + ",web_url="+web_url+"]";
    }

    @Override
    public int describeContents() {
        return TYPE;
    }

    public Channel(String name) {
        // Passes the name plus two empty strings to BaseDataImages.
        super(name, "", "");
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Base state first. Each nullable list is preceded by a 0/1 byte, and catchup_period,
        // is_new and web_url come last. Any change here needs the same change in the Parcel
        // constructor.
        super.writeToParcel(dest, flags);
        BaseParcelable.writeParcelableItem(language, flags, dest);
        BaseParcelable.writeParcelableItem(rating, flags, dest);
        dest.writeStringList(plan_ids);
        dest.writeString(epg_id);
        dest.writeByte((byte) (free ? 1 : 0));
        dest.writeString(remote_button_id);
        dest.writeStringList(sections);
        if (rents == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeList(rents);
        }
        if (genres == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeList(genres);
        }
        dest.writeLong(catchup_period);
        dest.writeByte((byte) (is_new ? 1 : 0));
        dest.writeString(web_url);
    }

    private Channel(Parcel in) {
        super(in);
        language = BaseParcelable.readParcelableItem(in, Language.CREATOR);
        rating = BaseParcelable.readParcelableItem(in, Rating.CREATOR);
        plan_ids = in.createStringArrayList();
        epg_id = in.readString();
        free = in.readByte() != 0;
        remote_button_id = in.readString();
        sections = in.createStringArrayList();
        // A flag of 1 means a list follows. Otherwise the field stays null, so a list that was
        // null before parceling is still null after it.
        if (in.readByte() == 1) {
            rents = new ArrayList<>();
            // Elements are read with Channel's class loader, which must be able to load the
            // element classes.
            in.readList(rents, Channel.class.getClassLoader());
        } else {
            rents = null;
        }
        if (in.readByte() == 1) {
            genres = new ArrayList<>();
            in.readList(genres, Channel.class.getClassLoader());
        } else {
            genres = null;
        }
        catchup_period = in.readLong();
        is_new = in.readByte() != 0;
        web_url = in.readString();
    }

    @Override
    public int getDuration() {
        return 0;
    }

    @Override
    public int getPlanState() {
        return 0;
    }

    @Override
    public void writeToMediaInfoBundle(Bundle bundle) {
        // Describes the channel as live media: "is_live" is always true and "subtitle" carries the
        // description.
        bundle.putString("id", getId());
        bundle.putString("object", "channel");
        bundle.putString("title", getName());
        bundle.putString("subtitle", getDescription());
        bundle.putBoolean("is_live", true);
        bundle.putParcelable("logo", getImage("logo"));
    }

}
