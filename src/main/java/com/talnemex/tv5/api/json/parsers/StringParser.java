/*
 * Copies a JSON string field into a Bundle, falling back to a default value. Only JSON strings
 * count: in {"k": 5} the value is a number, so the default is stored instead, and with a null
 * default nothing is written.
 */
package com.talnemex.tv5.api.json.parsers;

import android.os.Bundle;
import android.text.TextUtils;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

public class StringParser implements FieldParser {
	public StringParser(String jsonKey, String resultKey, String defaultValue) {
		super();
		this.mJsonKey = jsonKey;
		this.mResultKey = resultKey;
		this.mDefault = defaultValue;
	}
	
	@Override
	public void parse(JsonObject json, Bundle dest, JsonDeserializationContext context) {
		String value = null;
		JsonElement element = json.get(mJsonKey);
		if (element != null && element.isJsonPrimitive()) {
			JsonPrimitive primitive = element.getAsJsonPrimitive();
			if (primitive.isString()) {
				value = primitive.getAsString();
			}
		}
		if (value == null) {
			value = mDefault;
		}
		if (value != null) {
			dest.putString(mResultKey, value);
		}
	}

	@Override
	public void setEmpty(Bundle dest) {
		// Unlike parse, which stores any non-null default, setEmpty skips a default that TextUtils
		// treats as empty, which includes null.
		if (!TextUtils.isEmpty(mDefault)) {
			dest.putString(mResultKey, mDefault);
		}
	}

	@Override
	public String toString() {
		return "StringParser [mJsonKey=" + mJsonKey + ", mResultKey="
				+ mResultKey + ", mDefault=" + mDefault + "]";
	}

	private final String mJsonKey;
	private final String mResultKey;
    private final String mDefault;
}
