/*
 * Represents a "more" tile in a content row. It is built either from an intent action with extras
 * or from a section id with a VideoCollection. getIntent turns whichever form was used into an
 * Intent: either the stored action with page-stack extras, or a show-collection action carrying
 * the collection. Parcelling writes title, action, extras, type and collection in that order. The
 * content and media getters inherited from the interfaces return fixed null or zero values, and
 * only the title, type, icon and intent carry data.
 */
package com.talnemex.tv5.cattani.data;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.media.RatingCompat;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.talnemex.baselib.mediacontent.CertificationRating;
import com.talnemex.baselib.mediacontent.ImageMap;
import com.talnemex.baselib.parcelables.BaseParcelable;
import com.talnemex.baselib.parcelables.IImage;
import com.talnemex.tv5.cattani.ApplicationCattani;
import com.talnemex.tv5.cattani.R;

import java.util.List;

import rx.Observable;

public class ShowAll extends BaseParcelable implements IContent, com.talnemex.baselib.mediacontent.ShowAll {

    private final String mTitle;
    private final String mAction;
    private final Bundle mExtras;
    /**
     * Returned by both getType and describeContents. With the collection constructor it holds the
     * section id.
     */
    private final int mType;
    private final VideoCollection mCollection;

    public static final Parcelable.Creator<ShowAll> CREATOR = new Parcelable.Creator<ShowAll>() {
        @Override
        public ShowAll createFromParcel(Parcel source) {
            return new ShowAll(source);
        }

        @Override
        public ShowAll[] newArray(int size) {
            return new ShowAll[size];
        }
    };

    /**
     * Builds an action-based tile; the collection stays null, so getIntent uses the action path
     * whenever the action is non-empty.
     */
    public ShowAll(String title, String action, Bundle extras, int type) {
        mTitle = title;
        mAction = action;
        mExtras = extras;
        mType = type;
        mCollection = null;
    }

    /**
     * Takes its title from the "more" string resource, so the application instance must already
     * exist. Action and extras stay null, which sends getIntent to the collection path.
     */
    public ShowAll(int sectionId, VideoCollection collection) {
        mTitle = ApplicationCattani.getInstance().getResources().getString(R.string.more);
        mType = sectionId;
        mAction = null;
        mExtras = null;
        mCollection = collection;
    }

    /**
     * Reads fields in the order writeToParcel writes them. The collection may be null and goes
     * through BaseParcelable.
     */
    protected ShowAll(Parcel source) {
        mTitle = source.readString();
        mAction = source.readString();
        mExtras = source.readBundle();
        mType = source.readInt();
        mCollection = BaseParcelable.readParcelableItem(source, VideoCollection.CREATOR);
    }

    @Override
    public int describeContents() {
        return mType;
    }

    /**
     * Creates a new map on each call; both lookups on it return null.
     */
    @NonNull
    @Override
    public ImageMap getImageMap() {
        return new ImageMap() {
            @Override
            public IImage getImage(String... typePreferences) {
                return null;
            }

            @Override
            public IImage getImage(String imageType) {
                return null;
            }
        };
    }

    @Override
    public IImage getImage(String... typePreferences) {
        return null;
    }

    @Override
    public IImage getImage(String imageType) {
        return null;
    }

    @Nullable
    @Override
    public IImage getTvImage(int localization) {
        return null;
    }

    /**
     * The icon is a fixed drawable for every tile, whatever its type.
     */
    public int getImageResource() {
        return R.drawable.ic_more;
    }

    @Override
    public List<String> getSections() {
        return null;
    }

    /**
     * A non-empty action takes priority. The tile then launches that action with its extras plus
     * two page-stack extras. Otherwise it builds "action_show_collection" with the collection
     * under "item". That collection is null for tiles built by the first constructor with an empty
     * action.
     */
    @Override
    public Intent getIntent() {
        if (!TextUtils.isEmpty(mAction)) {
            final Intent intent = new Intent(mAction);
            if (mExtras != null)
                intent.putExtras(mExtras);
            // The task flags are stored as an int extra, not set on the intent through setFlags.
            // They therefore take effect only where "PageManager.INTENT_FLAGS" is read.
            intent.putExtra("PageManager.INTENT_FLAGS", Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra("PageStack_FORCE_SHOW", true);
            return intent;
        }
        Intent intent = new Intent("action_show_collection");
        intent.putExtra("item", mCollection);
        return intent;
    }

    @Override
    public String getTitle() {
        return mTitle;
    }

    public int getType() {
        return mType;
    }

    /**
     * The order must match the Parcel constructor. Unlike the other data classes, no base-class
     * state is written.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mTitle);
        dest.writeString(mAction);
        dest.writeBundle(mExtras);
        dest.writeInt(mType);
        BaseParcelable.writeParcelableItem(mCollection, flags, dest);
    }

    /**
     * From here to the end, each getter returns a fixed null, 0 or empty value that does not
     * depend on any field.
     */
    @NonNull
    @Override
    public String getDescription() {
        return null;
    }

    @NonNull
    @Override
    public RatingCompat getMediaRating() {
        return null;
    }

    @Override
    public int getDuration() {
        return 0;
    }

    @NonNull
    @Override
    public String getProductionYear() {
        return null;
    }

    @NonNull
    @Override
    public List<? extends CertificationRating> getCertificationRatings() {
        return null;
    }

    @Override
    public int getAccessLevel() {
        return 0;
    }

    @Override
    public AgeRestriction getAgeRestriction() {
        return null;
    }

    @NonNull
    @Override
    public List<? extends com.talnemex.baselib.mediacontent.Genre> getGenres() {
        return null;
    }

    @Override
    public int getPlanState() {
        return 0;
    }

    @NonNull
    @Override
    public List<? extends com.talnemex.baselib.mediacontent.Plan> getAvailablePlans() {
        return null;
    }

    @NonNull
    @Override
    public String getSubtitle() {
        return null;
    }

    @NonNull
    @Override
    public Observable<Boolean> getFavouriteState() {
        return null;
    }

    @NonNull
    @Override
    public Observable<Boolean> setFavouriteState(final boolean favourite) {
        return null;
    }

    @NonNull
    @Override
    public String getId() {
        return null;
    }

    @Override
    public String getName() {
        return null;
    }
}
