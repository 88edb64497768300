package com.talnemex.utils;

import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.talnemex.baselib.R;
import com.talnemex.baselib.parcelables.BaseParcelable;

import java.lang.reflect.Type;

/**
 * Class that represents Gender entity.
 * It includes a string representation of the gender.
 * <p/>
 * Immutable type.
 */
public final class Gender extends BaseParcelable {
    /**
     * JSON deserializer to use for Gender entity.
     */
    public static final JsonDeserializer<Gender> JSON_DESERIALIZER = new GenderJsonTypeAdapter();
    /**
     * Creator object to use to re-create instance of the Gender entity type.
     */
    public static final Parcelable.Creator<Gender> CREATOR = new Parcelable.Creator<Gender>() {
        @Override
        public Gender createFromParcel(final Parcel source) {
            // Reads the single int that writeToParcel writes, so the two must stay in step.
            return new Gender(source);
        }

        @Override
        public Gender[] newArray(final int size) {
            return new Gender[size];
        }
    };
    /**
     * Constant that denote an invalid/unspecified value of the Gender entity.
     */
    private static final int OTHER = 0;
    /**
     * Constant that denote a male Gender entity value.
     */
    private static final int MALE = 1;
    /**
     * Constant that denote a female Gender entity value.
     */
    private static final int FEMALE = 2;
    /**
     * String constant representation of an unspecified Gender entity.
     */
    private static final String GENDER_NOT_SPECIFIED = "not specified";
    /**
     * String constant representation of an male Gender entity.
     */
    private static final String GENDER_MALE = "male";
    /**
     * String constant representation of an female Gender entity.
     */
    private static final String GENDER_FEMALE = "female";
    /**
     * Instance of unspecified gender.
     */
    private static final Gender NOT_SPECIFIED = new Gender(OTHER);
    /**
     * The code of the particular gender value.
     */
    private final int mGenderCode;

    /**
     * Gets a new Gender entity denoting a female gender.
     *
     * @return A female gender.
     */
    public static final Gender getFemale() {
        // Each call returns a new instance. Compare with equals or isFemale, not ==; only the
        // unspecified instance is shared.
        return new Gender(FEMALE);
    }

    /**
     * Gets a new Gender entity denoting a male gender.
     *
     * @return A male gender.
     */
    public static final Gender getMale() {
        return new Gender(MALE);
    }

    /**
     * Gets a constant Gender entity denoting an unspecified gender.
     *
     * @return A not specified gender.
     */
    public static final Gender getNotSpecified() {
        return NOT_SPECIFIED;
    }

    /**
     * Parses a string representation of the gender.
     *
     * @param inputString An input string is to be parsed.
     * @return Gender entity instance denoting a specific gender.
     */
    public static final Gender parse(final String inputString) {
        Gender instance;
        if (!TextUtils.isEmpty(inputString)) {
            // The input is lowercased in the default locale and then trimmed, so "  Male " gives
            // male. A blank string trims to "" and gives not specified.
            final String trimmedLcaseInputString = inputString.toLowerCase().trim();
            if (TextUtils.equals(GENDER_FEMALE, trimmedLcaseInputString)) {
                instance = new Gender(FEMALE);
            } else if (TextUtils.equals(GENDER_MALE, trimmedLcaseInputString)) {
                instance = new Gender(MALE);
            } else {
                // Any unknown text, such as "other", becomes the shared unspecified instance;
                // parse never returns null.
                instance = NOT_SPECIFIED;
            }
        } else {
            instance = NOT_SPECIFIED; // Not NULL
        }
        return instance;
    }

    /**
     * Constructor.
     *
     * @param gender_ A code of the particular gender value.
     */
    private Gender(final int gender_) {
        mGenderCode = gender_;
    }

    /**
     * Constructor.
     *
     * @param source Parcel object to construct entity from.
     */
    private Gender(final Parcel source) {
        // The code is not checked. An unknown value like 5 is kept; getGender then reports "not
        // specified" while isInvalid returns false.
        mGenderCode = source.readInt();
    }

    @Override
    public boolean equals(final Object other) {
        if (this == other) {
            return true;
        }
        if (other == null) {
            return false;
        }
        // The exact class must match, so only Gender equals Gender.
        if (getClass() != other.getClass()) {
            return false;
        }
        final Gender that = (Gender) other;
        return this.mGenderCode == that.mGenderCode;
    }

    /**
     * Gets a code of the particular gender value.
     *
     * @return A gender code.
     */
    public int getCode() {
        return mGenderCode;
    }

    /**
     * Gets a string representation of the gender.
     *
     * @return String to describe the gender. ("male", "female" or "not specified")
     */
    public String getGender() {
        String result;
        if (mGenderCode == MALE) {
            result = GENDER_MALE;
        } else if (mGenderCode == FEMALE) {
            result = GENDER_FEMALE;
        } else {
            // Any other code is considered an unspecified gender.
            result = GENDER_NOT_SPECIFIED;
        }
        return result;
    }

    /**
     * Gets a localized string representation of the gender.
     *
     * @param resources Resources to use to construct string.
     * @return String resource describing the gender.
     */
    public String getGenderLocalized(final Resources resources) {
        String value;
        if (isFemale()) {
            value = resources.getString(R.string.female);
        } else if (isMale()) {
            value = resources.getString(R.string.male);
        } else {
            // An unspecified gender gives an empty string rather than a resource.
            value = "";
        }
        return value;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Depends only on the code, matching equals. For example, male gives 31 + 1 = 32.
        result = prime * result + mGenderCode;
        return result;
    }

    /**
     * Checks whether the Gender denotes a female gender or not.
     *
     * @return TRUE if the gender is female. FALSE otherwise.
     */
    public boolean isFemale() {
        return mGenderCode == FEMALE;
    }

    /**
     * Checks whether the Gender entity instance is invalid or not.
     *
     * @return TRUE if the gender is invalid. FALSE otherwise.
     */
    public boolean isInvalid() {
        return mGenderCode == OTHER;
    }

    /**
     * Checks whether the Gender entity denotes a male gender or not.
     *
     * @return TRUE if the gender is male. FALSE otherwise.
     */
    public boolean isMale() {
        return mGenderCode == MALE;
    }

    /**
     * Checks whether the Gender entity instance is valid or not.
     *
     * @return TRUE if the gender is valid. FALSE otherwise.
     */
    public boolean isValid() {
        return mGenderCode != OTHER;
    }

    @Override
    public String toString() {
        return getGender();
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeInt(mGenderCode);
    }

    /**
     * Default deserializer class for Gender entity type.
     */
    public static class GenderJsonTypeAdapter implements JsonDeserializer<Gender> {
        /**
         * Constructor.
         */
        public GenderJsonTypeAdapter() {
        }

        @Override
        public Gender deserialize(final JsonElement json, final Type typeOfT,
                                  final JsonDeserializationContext context) throws JsonParseException {
            // The string goes through parse, so unknown values become not specified instead of
            // failing.
            return Gender.parse(json.getAsString());
        }
    }
}
