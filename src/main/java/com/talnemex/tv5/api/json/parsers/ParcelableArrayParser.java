/*
 * Turns a JSON array field into an ArrayList of Parcelables in a Bundle, deserializing every
 * element as the configured class through the Gson context. Unlike the numeric parsers, parse
 * always writes the result key: a missing field or a non-array value yields an empty list, and
 * setEmpty writes the same kind of empty list, so readers can rely on the key being present.
 */
package com.talnemex.tv5.api.json.parsers;

import android.os.Bundle;
import android.os.Parcelable;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;

public class ParcelableArrayParser implements FieldParser {
	private final String mJsonKey;
    private final String mResultKey;
    private final Class<? extends Parcelable> mClass;
    
    public ParcelableArrayParser(String jsonKey, String resultKey, Class<? extends Parcelable> clazz) {
        super();
        mJsonKey = jsonKey;
        mResultKey = resultKey;
        mClass = clazz;
    }
    
    @Override
    public void parse(JsonObject json, Bundle dest, JsonDeserializationContext context) {
        ArrayList<Parcelable> array = null;
        JsonElement element = json.get(mJsonKey);
        if (element != null && element.isJsonArray()) {
            JsonArray jsonArray = element.getAsJsonArray();
            // Presized to the element count, e.g. 3 for a three-element array.
            array = new ArrayList<>(jsonArray.size());
            for (JsonElement jsonElement : jsonArray) {
                // Going through the context lets type adapters registered on the calling Gson
                // instance build each element.
                Parcelable object = context.deserialize(jsonElement, mClass);
                array.add(object);
            }
        }
        if (array == null) {
        	array = new ArrayList<>(0);
        }
        dest.putParcelableArrayList(mResultKey, array);
    }

	@Override
	public void setEmpty(Bundle dest) {
		dest.putParcelableArrayList(mResultKey, new ArrayList<Parcelable>(0));
	}

	@Override
    public String toString() {
        return "ParcelableArrayParser [mJsonKey=" + mJsonKey + ", mResultKey=" + mResultKey + ", mClass=" + mClass
                + "]";
    }
}
