/*
 * Represents a production company whose image set comes from BaseDataImages, and adds an original
 * name that is parcelled after the inherited data. Its logo is the image under the key "logo_gs".
 * A missing original name reads as an empty string.
 */
package com.talnemex.tv5.cattani.data;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.talnemex.baselib.mediacontent.ProductionCompany;
import com.talnemex.baselib.parcelables.IImage;

public class Studio extends BaseDataImages implements ProductionCompany {

    private String original_name;

    @NonNull
    @Override
    public IImage getImage() {
        return getImage("logo_gs");
    }

    @NonNull
    @Override
    public String getOriginalName() {
        return original_name == null ? "" : original_name;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(original_name);
    }

    protected Studio(Parcel in) {
        super(in);
        original_name = in.readString();
    }

    /**
     * Within this class, only EMPTY uses this constructor; other instances come from parcels.
     */
    private Studio() {
    }

    public static final Parcelable.Creator<Studio> CREATOR = new Parcelable.Creator<Studio>() {
        @Override
        public Studio createFromParcel(Parcel parcel) {
            return new Studio(parcel);
        }

        @Override
        public Studio[] newArray(int i) {
            return new Studio[i];
        }
    };

    public static final Studio EMPTY = new Studio();
}
