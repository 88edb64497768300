/*
 * Copies one numeric JSON field into a Bundle as an int under a separate result key. Only JSON
 * numbers are stored; strings, booleans, null or a missing key leave the Bundle untouched, and
 * setEmpty writes nothing.
 */
package com.talnemex.tv5.api.json.parsers;

import android.os.Bundle;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

public class IntegerParser implements FieldParser {
	public IntegerParser(String jsonKey, String resultKey) {
		super();
		this.mJsonKey = jsonKey;
		this.mResultKey = resultKey;
	}
	
	@Override
	public void parse(JsonObject json, Bundle dest, JsonDeserializationContext context) {
		int value = 0;
		boolean ok = false;
		JsonElement element = json.get(mJsonKey);
		if (element != null && element.isJsonPrimitive()) {
			JsonPrimitive primitive = element.getAsJsonPrimitive();
			if (primitive.isNumber()) {
				// Gson narrows the number to int, so a fractional value such as 2.7 is stored as
				// 2.
				value = primitive.getAsInt();
				ok = true;
			}
		}
		if (ok) {
			dest.putInt(mResultKey, value);
		}
	}

	@Override
	public String toString() {
		return "IntegerParser [mJsonKey=" + mJsonKey + ", mResultKey="
				+ mResultKey + "]";
	}

	@Override
	public void setEmpty(Bundle dest) {

	}

	private final String mJsonKey;
	private final String mResultKey;
}
