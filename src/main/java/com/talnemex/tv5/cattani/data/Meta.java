/*
 * Response metadata that adds a Services block and a user message to the fields of BaseMeta. The
 * getters never return null: they substitute Services.EMPTY and an empty string. equals and
 * hashCode look only at these two added fields. The services can also be copied into a media-info
 * Bundle, and both fields travel through Parcel after the base fields.
 */
package com.talnemex.tv5.cattani.data;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.talnemex.baselib.parcelables.BaseParcelable;
import com.talnemex.tv5.data.BaseMeta;
import com.talnemex.tv5.data.interfaces.IMediaInfo;

public class Meta extends BaseMeta implements IMediaInfo {
    public static final Meta EMPTY = new Meta();
    public static final Parcelable.Creator<Meta> CREATOR = new Parcelable.Creator<Meta>() {
        @Override
        public Meta createFromParcel(Parcel in) {
            return new Meta(in);
        }

        @Override
        public Meta[] newArray(int size) {
            return new Meta[size];
        }
    };

    private Services services;
    private String user_message;

    public Meta() {
    }

    private Meta(final Parcel in) {
        super(in);
        // The order must match writeToParcel: base fields first, then services, then the message.
        services = BaseParcelable.readParcelableItem(in, Services.CREATOR);
        user_message = in.readString();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Only services and user_message decide equality; the status and error values from
        // BaseMeta are not compared.
        if (Meta.class != obj.getClass()) {
            return false;
        }
        final Meta other = (Meta) obj;
        if (services == null) {
            if (other.services != null) {
                return false;
            }
        } else if (!services.equals(other.services)) {
            return false;
        }
        if (user_message == null) {
            if (other.user_message != null) {
                return false;
            }
        } else if (!user_message.equals(other.user_message)) {
            return false;
        }
        return true;
    }

    public Services getServices() {
        return this.services == null ? Services.EMPTY : this.services;
    }

    public String getUserMessage() {
        return this.user_message == null ? "" : this.user_message;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + (services == null ? 0 : services.hashCode());
        result = prime * result + (user_message == null ? 0 : user_message.hashCode());
        return result;
    }

    @Override
    public String toString() {
        // Also appends the status and error values from BaseMeta, which equals leaves out.
        return "Meta [services=" + services + ", user_message=" + user_message
                + ", getStatus()=" + getStatus() + ", getErrorType()=" + getErrorType()
                + ", getDevErrorMessage()=" + getDevErrorMessage() + "]";
    }

    @Override
    public void writeToMediaInfoBundle(Bundle bundle) {
        // Stores the raw field under "services", so a Meta without services puts null there, not
        // Services.EMPTY.
        bundle.putParcelable("services", services);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Written through the BaseParcelable helper so the Parcel constructor can read it back
        // with Services.CREATOR.
        BaseParcelable.writeParcelableItem(services, flags, dest);
        dest.writeString(user_message);
    }
}
