// Part of the stand-in for the moshi-jsonapi library (package moe.banana.jsonapi2), written from
// the project's callers: not a class the app uses. ResourceAdapterFactory hands it out for
// Resource and its subclasses (the DTOs), which Response.ResponseAdapter reads "data" and
// "included" with.
package moe.banana.jsonapi2;

import com.squareup.moshi.Json;
import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.JsonReader;
import com.squareup.moshi.JsonWriter;
import com.squareup.moshi.Moshi;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads and writes one JSON:API resource object of a given class:
 * {"type", "id", "attributes", "relationships", "meta", "links"}, members in any order.
 * <ul>
 * <li>"attributes" go through Moshi's own (reflective) adapter for the class, which also makes
 * the instance, with the class's no-argument constructor when it has one;</li>
 * <li>"relationships" fill the class's {@code HasOne} fields, by field name or {@code @Json}
 * name; a relationship the document lacks leaves the field's own value (a null field gets an
 * empty HasOne);</li>
 * <li>the type is taken as read, so one class can read several types (FilterDto reads
 * "quick_filter", "filter" and "sort") and two classes can read one type (ProgramDto and EventDto
 * both read "event").</li>
 * </ul>
 * The plain Resource class keeps attributes and relationships raw.
 */
final class ResourceAdapter<T extends Resource> extends JsonAdapter<T> {

    private final Class<T> type;
    /** Moshi's adapter for the class's own fields; null for plain Resource. */
    private final JsonAdapter<T> attributesAdapter;
    private final JsonAdapter<Object> valueAdapter;
    private final List<Relationship> relationships;

    ResourceAdapter(Class<T> type, JsonAdapter<T> attributesAdapter, Moshi moshi) {
        this.type = type;
        this.attributesAdapter = type == Resource.class ? null : attributesAdapter;
        this.valueAdapter = moshi.adapter(Object.class);
        this.relationships = relationshipsOf(type);
    }

    private static List<Relationship> relationshipsOf(Class<?> type) {
        List<Relationship> out = new ArrayList<>();
        for (Class<?> c = type; c != Resource.class && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (field.getType() != HasOne.class || Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers)) {
                    continue;
                }
                field.setAccessible(true);
                Json json = field.getAnnotation(Json.class);
                out.add(new Relationship(json != null ? json.name() : field.getName(), field));
            }
        }
        return Collections.unmodifiableList(out);
    }

    @Override
    public T fromJson(JsonReader reader) throws IOException {
        if (reader.peek() == JsonReader.Token.NULL) {
            return reader.nextNull();
        }
        // A resource read on its own gets a pool of its own, so its relationships can point at it.
        ResourcePool pool = ResourcePool.current();
        if (pool != null) {
            return read(reader, pool);
        }
        pool = new ResourcePool();
        ResourcePool outer = ResourcePool.enter(pool);
        try {
            return read(reader, pool);
        } finally {
            ResourcePool.leave(outer);
        }
    }

    private T read(JsonReader reader, ResourcePool pool) throws IOException {
        String id = null;
        String resourceType = null;
        JsonBuffer meta = null;
        JsonBuffer links = null;
        JsonBuffer rawAttributes = null;
        JsonBuffer rawRelationships = null;
        T resource = null;
        Map<String, HasOne<?>> linked = new HashMap<>();
        reader.beginObject();
        while (reader.hasNext()) {
            switch (reader.nextName()) {
                case "id":
                    id = nextNullableString(reader);
                    break;
                case "type":
                    resourceType = nextNullableString(reader);
                    break;
                case "attributes":
                    if (attributesAdapter == null) {
                        rawAttributes = MoshiHelper.nextNullableObject(reader, JsonBuffer.ADAPTER);
                    } else {
                        resource = attributesAdapter.fromJson(reader);
                    }
                    break;
                case "relationships":
                    if (attributesAdapter == null) {
                        rawRelationships = MoshiHelper.nextNullableObject(reader, JsonBuffer.ADAPTER);
                    } else {
                        readRelationships(reader, linked);
                    }
                    break;
                case "meta":
                    meta = MoshiHelper.nextNullableObject(reader, JsonBuffer.ADAPTER);
                    break;
                case "links":
                    links = MoshiHelper.nextNullableObject(reader, JsonBuffer.ADAPTER);
                    break;
                default:
                    reader.skipValue();
            }
        }
        reader.endObject();
        if (resource == null) {
            resource = newInstance();
        }
        resource.id = id;
        resource.type = resourceType;
        resource.meta = meta;
        resource.links = links;
        resource.rawAttributes = rawAttributes;
        resource.rawRelationships = rawRelationships;
        for (Relationship relationship : relationships) {
            HasOne<?> hasOne = linked.get(relationship.name);
            if (hasOne == null) {
                hasOne = (HasOne<?>) relationship.get(resource);
            }
            if (hasOne == null) {
                hasOne = new HasOne<>();
            }
            hasOne.pool = pool;
            relationship.set(resource, hasOne);
        }
        pool.add(resource);
        return resource;
    }

    private void readRelationships(JsonReader reader, Map<String, HasOne<?>> linked) throws IOException {
        if (reader.peek() == JsonReader.Token.NULL) {
            reader.nextNull();
            return;
        }
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (hasRelationship(name)) {
                HasOne<?> hasOne = HasOne.ADAPTER.fromJson(reader);
                if (hasOne != null) {
                    linked.put(name, hasOne);
                }
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
    }

    private boolean hasRelationship(String name) {
        for (Relationship relationship : relationships) {
            if (relationship.name.equals(name)) {
                return true;
            }
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    private T newInstance() throws IOException {
        if (attributesAdapter == null) {
            return (T) new Resource();
        }
        // Moshi's class adapter makes the instance the same way it does for an "attributes" object.
        return attributesAdapter.fromJsonValue(new LinkedHashMap<String, Object>());
    }

    @Override
    public void toJson(JsonWriter writer, T value) throws IOException {
        if (value == null) {
            writer.nullValue();
            return;
        }
        writer.beginObject();
        writer.name("type").value(value.getType());
        if (value.getId() != null) {
            writer.name("id").value(value.getId());
        }
        if (attributesAdapter == null) {
            MoshiHelper.writeNullable(writer, JsonBuffer.ADAPTER, "attributes", value.rawAttributes);
            MoshiHelper.writeNullable(writer, JsonBuffer.ADAPTER, "relationships", value.rawRelationships);
        } else {
            writeAttributes(writer, value);
            writeRelationships(writer, value);
        }
        MoshiHelper.writeNullable(writer, JsonBuffer.ADAPTER, "meta", value.meta);
        MoshiHelper.writeNullable(writer, JsonBuffer.ADAPTER, "links", value.links);
        writer.endObject();
    }

    private void writeAttributes(JsonWriter writer, T value) throws IOException {
        Object fields = attributesAdapter.toJsonValue(value);
        if (!(fields instanceof Map)) {
            return;
        }
        Map<?, ?> attributes = new LinkedHashMap<>((Map<?, ?>) fields);
        for (Relationship relationship : relationships) {
            attributes.remove(relationship.name);
        }
        if (!attributes.isEmpty()) {
            writer.name("attributes");
            valueAdapter.toJson(writer, attributes);
        }
    }

    private void writeRelationships(JsonWriter writer, T value) throws IOException {
        boolean open = false;
        for (Relationship relationship : relationships) {
            HasOne<?> hasOne = (HasOne<?>) relationship.get(value);
            if (hasOne == null || hasOne.linkedId == null) {
                continue;
            }
            if (!open) {
                writer.name("relationships").beginObject();
                open = true;
            }
            writer.name(relationship.name);
            HasOne.ADAPTER.toJson(writer, hasOne);
        }
        if (open) {
            writer.endObject();
        }
    }

    /** A string, or a number's literal (lenient about numeric ids), or null. */
    static String nextNullableString(JsonReader reader) throws IOException {
        if (reader.peek() == JsonReader.Token.NULL) {
            return reader.nextNull();
        }
        return reader.nextString();
    }

    @Override
    public String toString() {
        return "JsonAdapter(JSON:API resource " + type.getName() + ")";
    }

    /** A HasOne field and the relationship name it reads. */
    private static final class Relationship {
        final String name;
        final Field field;

        Relationship(String name, Field field) {
            this.name = name;
            this.field = field;
        }

        Object get(Object resource) {
            try {
                return field.get(resource);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }

        void set(Object resource, Object value) {
            try {
                field.set(resource, value);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
