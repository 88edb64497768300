/*
 * Wraps an e-mail address that may come from JSON through Gson, from a parcel or from code. The
 * constructor stores a trimmed, non-null string, so every other member works on that string alone.
 * Validity is checked on each call against the platform e-mail pattern, and equality, hash and
 * text all use the same stored string.
 */
package com.talnemex.utils;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Patterns;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.talnemex.baselib.parcelables.BaseParcelable;

import java.lang.reflect.Type;

/**
 * An e-mail address as given, with its validity.
 * <p/>
 * Immutable type.
 */
public final class Email extends BaseParcelable {
    /**
     * JSON deserializer to use for Email entity: a JSON string.
     */
    public static final JsonDeserializer<Email> JSON_DESERIALIZER = new JsonDeserializer<Email>() {
        @Override
        public Email deserialize(final JsonElement json, final Type typeOfT,
                                 final JsonDeserializationContext context) throws JsonParseException {
            // A JSON null gives an Email of "" instead of a null reference.
            return new Email(json.isJsonNull() ? null : json.getAsString());
        }
    };

    public static final Parcelable.Creator<Email> CREATOR = new Parcelable.Creator<Email>() {
        @Override
        public Email createFromParcel(final Parcel source) {
            // The parcel holds the already trimmed address, so reading it back gives an Email
            // equal to the one written.
            return new Email(source.readString());
        }

        @Override
        public Email[] newArray(final int size) {
            return new Email[size];
        }
    };

    private final String mAddress;

    public Email(final String address) {
        mAddress = address == null ? "" : address.trim();
    }

    /**
     * The address, trimmed; "" when none was given.
     */
    public String getAsString() {
        return mAddress;
    }

    public boolean isValid() {
        return !TextUtils.isEmpty(mAddress) && Patterns.EMAIL_ADDRESS.matcher(mAddress).matches();
    }

    @Override
    public boolean equals(final Object other) {
        return other instanceof Email && mAddress.equals(((Email) other).mAddress);
    }

    @Override
    public int hashCode() {
        return mAddress.hashCode();
    }

    @Override
    public String toString() {
        return mAddress;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(mAddress);
    }
}
