/*
 * Deserializes a JSON object field into one Parcelable of the configured class and stores it in a
 * Bundle. Arrays, primitives, null or a missing key fall back to the supplied empty value; when
 * that value is null as well, the result key is left unset, and setEmpty follows the same rule.
 */
package com.talnemex.tv5.api.json.parsers;

import android.os.Bundle;
import android.os.Parcelable;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class ParcelableParser implements FieldParser {
	public ParcelableParser(String jsonKey, String resultKey, Class<? extends Parcelable> clazz, Parcelable emptyValue) {
        super();
        mJsonKey = jsonKey;
        mResultKey = resultKey;
        mClass = clazz;
        mEmpty = emptyValue;
    }

    @Override
    public void parse(JsonObject json, Bundle dest, JsonDeserializationContext context) {
        Parcelable object = null;
        JsonElement element = json.get(mJsonKey);
        if (element != null && element.isJsonObject()) {
        	object = context.deserialize (element, mClass);
        }
        // Also covers a deserializer that returns null for an object that is present.
        if (object == null) {
        	object = mEmpty;
        }
        // Nothing is stored when there is neither a parsed object nor an empty value.
        if (object != null) {
            dest.putParcelable(mResultKey, object);
        }
    }

	@Override
	public void setEmpty(Bundle dest) {
		if (mEmpty != null) {
			dest.putParcelable(mResultKey, mEmpty);
		}
	}

	@Override
	public String toString() {
		return "ParcelableParser [mJsonKey=" + mJsonKey + ", mResultKey="
				+ mResultKey + ", mClass=" + mClass + ", mEmpty=" + mEmpty
				+ "]";
	}

	private final String mJsonKey;
    private final String mResultKey;
    private final Class<? extends Parcelable> mClass;
    private final Parcelable mEmpty;
}
