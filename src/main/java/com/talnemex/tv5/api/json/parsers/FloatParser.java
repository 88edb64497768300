/*
 * Copies one numeric JSON field into a Bundle as a float under a separate result key. The value is
 * stored only when the field is a JSON number, so {"k": 4.5} stores 4.5, while "4.5" as a string,
 * a boolean, null or a missing key leaves the Bundle untouched; setEmpty writes nothing either.
 */
package com.talnemex.tv5.api.json.parsers;

import android.os.Bundle;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

public class FloatParser implements FieldParser {
	public FloatParser(String jsonKey, String resultKey) {
		super();
		this.mJsonKey = jsonKey;
		this.mResultKey = resultKey;
	}
	
	@Override
	public void parse(JsonObject json, Bundle dest, JsonDeserializationContext context) {
		float value = 0;
		// Tracks whether a number was found, so a real JSON 0 is stored while an absent field is
		// not.
		boolean ok = false;
		JsonElement element = json.get(mJsonKey);
		if (element != null && element.isJsonPrimitive()) {
			JsonPrimitive primitive = element.getAsJsonPrimitive();
			if (primitive.isNumber()) {
				value = primitive.getAsFloat();
				ok = true;
			}
		}
		if (ok) {
			dest.putFloat(mResultKey, value);
		}
	}

	@Override
	public String toString() {
		return "FloatParser [mJsonKey=" + mJsonKey + ", mResultKey="
				+ mResultKey + "]";
	}

	@Override
	public void setEmpty(Bundle dest) {

	}

	private final String mJsonKey;
	private final String mResultKey;
}
