/*
 * Contract for copying one field of a Gson JSON object into an Android Bundle, plus writing a
 * fallback value.
 */
package com.talnemex.tv5.api.json.parsers;

import android.os.Bundle;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonObject;

public interface FieldParser {
	void parse(JsonObject json, Bundle dest, JsonDeserializationContext context);
	void setEmpty(Bundle dest);
}
