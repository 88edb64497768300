/*
 * Builds a JsonParser for Page whose deserializer is a PageDeserializer over the fixed FIELDS
 * list. It parses UTF-8 JSON text and checks the resulting Bundle key by key. One test feeds JSON
 * in which some fields have the expected type, some have another type and some are missing. The
 * other checks the Bundle that createEmpty builds without any JSON.
 */
package com.talnemex.tv5.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.talnemex.tv5.api.json.parsers.FieldParser;
import com.talnemex.tv5.api.json.parsers.IntegerParser;
import com.talnemex.tv5.api.json.parsers.ParcelableArrayParser;
import com.talnemex.tv5.api.json.parsers.ParcelableParser;
import com.talnemex.tv5.api.json.parsers.StringParser;
import com.talnemex.tv5.app.TvApplication;
import com.talnemex.tv5.app.parsers.JsonParser;
import com.talnemex.tv5.data.BaseMeta;
import com.talnemex.tv5.data.Event;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The loaders' answer parsing: each field parser reads its JSON key into its result key, with the
 * empty value of the field for what is missing or of another JSON type.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TvApplication.class)
public class PageDeserializerTest {

    /**
     * Each parser takes the JSON key first and the Bundle key second. There are two list parsers,
     * an object parser defaulting to BaseMeta.EMPTY, a string parser defaulting to "none", and an
     * integer parser given no default.
     */
    private static final List<FieldParser> FIELDS = Arrays.asList(
            new ParcelableArrayParser("events", "items", Event.class),
            new ParcelableArrayParser("channels", "channels", Event.class),
            new ParcelableParser("meta", "meta", BaseMeta.class, BaseMeta.EMPTY),
            new StringParser("error", "error", "none"),
            new IntegerParser("status", "code"));

    private static Bundle parse(String json) {
        final JsonParser<Page> parser = new JsonParser<>(Page.class);
        // Registering the deserializer for Page sends the whole document through the FIELDS
        // parsers.
        parser.registerTypeAdapter(Page.class, new PageDeserializer(FIELDS));
        return parser.parse(new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8))).getBundle();
    }

    @Test
    public void fieldsGoUnderTheirResultKeys() {
        // Here "channels" is an object rather than an array, "error" is a number rather than a
        // string, "meta" is absent and "status" has a fraction.
        final Bundle page = parse("{\"events\":[{\"id\":\"e1\",\"channel_id\":\"1001\",\"title\":\"News\","
                + "\"persons\":[{\"name\":\"Anna\",\"role\":\" director \"}]}],"
                + "\"channels\":{\"id\":\"not an array\"},\"error\":5,\"status\":404.9}");

        final ArrayList<Event> items = page.getParcelableArrayList("items");
        assertEquals(1, items.size());
        assertEquals("1001", items.get(0).getChannelId());
        // The role " director " arrives trimmed as "director".
        assertEquals("director", items.get(0).getPersons().get(0).getRole());
        // Each entry in persons also yields a cast member, whose full name comes from the JSON
        // name.
        assertEquals("Anna", items.get(0).getCastMembers().get(0).getPerson().getFullName());
        assertTrue(page.getParcelableArrayList("channels").isEmpty());
        assertSame(BaseMeta.EMPTY, page.getParcelable("meta"));
        assertEquals("none", page.getString("error"));
        // 404.9 is stored as the int 404, with its fraction dropped.
        assertEquals(404, page.getInt("code"));
    }

    @Test
    public void emptyPageHoldsEmptyListsAndDefaults() {
        final Bundle empty = new PageDeserializer(FIELDS).createEmpty().getBundle();

        assertTrue(empty.getParcelableArrayList("items").isEmpty());
        assertSame(BaseMeta.EMPTY, empty.getParcelable("meta"));
        assertEquals("none", empty.getString("error"));
        // The integer field has no default, so the empty page has no "code" key at all, unlike the
        // fields that have defaults.
        assertFalse(empty.containsKey("code"));
    }
}
