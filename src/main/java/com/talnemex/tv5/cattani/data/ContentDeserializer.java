/*
 * Gson deserializer for IContent that picks the concrete class from the JSON "object" field and
 * lets the Gson context build it. Types missing from the table give Channel.EMPTY instead of an
 * error.
 */
package com.talnemex.tv5.cattani.data;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.Hashtable;

public class ContentDeserializer implements JsonDeserializer<IContent> {
    private static final Hashtable<String, Class<? extends IContent>> CONTENTS = new Hashtable<>();
    private static final IContent EMPTY;

    static {
        CONTENTS.put("channel", Channel.class);
        CONTENTS.put("movie", Movie.class);
        CONTENTS.put("series", Series.class);
        CONTENTS.put("episode", Episode.class);
        CONTENTS.put("collection", VideoCollection.class);

        EMPTY = Channel.EMPTY;
    }

    /**
     * The JSON must be an object with an "object" member. For example, "movie" maps to
     * Movie.class, while an unknown value such as "trailer" returns the shared EMPTY instance.
     */
    @Override
    public IContent deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context) throws JsonParseException {
        final JsonElement typeElem = json.getAsJsonObject().get("object");
        final String type = typeElem.getAsString();
        final Class<? extends IContent> contentClass = CONTENTS.get(type);
        if (contentClass != null) {
            return context.deserialize(json, contentClass);
        } else {
            return EMPTY;
        }
    }
}
