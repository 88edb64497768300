/*
 * Wraps the list of content providers and parcels it as a typed list, which is rebuilt through
 * ContentProvider.CREATOR.
 */
package com.talnemex.tv5.cattani.data;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.talnemex.baselib.parcelables.BaseParcelable;

import java.util.ArrayList;
import java.util.List;

public class ContentProviderData extends BaseParcelable {
    public static final ContentProviderData EMPTY = new ContentProviderData();

    ArrayList<ContentProvider> content_providers;

    private ContentProviderData() {
    }

    /**
     * A null list yields a new empty list on each call, so items added to that result are not
     * kept.
     */
    @NonNull
    public List<ContentProvider> getContentProviders() {
        return content_providers == null ? new ArrayList<>(0) : content_providers;
    }

    @Override
    public void writeToParcel(final Parcel parcel, int flags) {
        // A null list is written as a null marker and createTypedArrayList turns it back into
        // null, so the getter's fallback still applies after unparcelling.
        parcel.writeTypedList(content_providers);
    }

    protected ContentProviderData(final Parcel parcel) {
        content_providers = parcel.createTypedArrayList(ContentProvider.CREATOR);
    }

    public static final Parcelable.Creator<ContentProviderData> CREATOR = new Parcelable.Creator<ContentProviderData>() {
        @Override
        public ContentProviderData createFromParcel(final Parcel source) {
            return new ContentProviderData(source);
        }

        @Override
        public ContentProviderData[] newArray(final int size) {
            return new ContentProviderData[size];
        }
    };
}
