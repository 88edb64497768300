/*
 * Gson deserializer that builds a Page from a JSON object by letting each FieldParser, in list
 * order, write its part into one fresh Bundle. createEmpty runs the same parsers through setEmpty
 * instead, so an empty page is filled by the same set of parsers as a parsed one.
 */
package com.talnemex.tv5.api;

import android.os.Bundle;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.talnemex.tv5.api.json.parsers.FieldParser;

import java.lang.reflect.Type;
import java.util.List;

public class PageDeserializer implements JsonDeserializer<Page> {

    private final List<FieldParser> fields;

    public PageDeserializer(List<FieldParser> fields) {
        this.fields = fields;
    }

    public Page createEmpty() {
        final Bundle bundle = new Bundle();
        for (FieldParser field : fields) {
            field.setEmpty(bundle);
        }
        return new Page(bundle);
    }

    @Override
    public Page deserialize(JsonElement json, Type typeOfT,
                                   JsonDeserializationContext context) throws JsonParseException {
        final Bundle bundle = new Bundle();
        // The element must be a JSON object, since every parser reads from the object form.
        final JsonObject jsonObject = json.getAsJsonObject();
        for (FieldParser field : fields) {
            // All parsers write into the same Bundle, so a later parser that uses the same key
            // overwrites an earlier one.
            field.parse(jsonObject, bundle, context);
        }
        return new Page(bundle);
    }

    @Override
    public String toString() {
        return "PageDeserializer [fields=" + fields + "]";
    }
}
