// Stands in for the moshi-jsonapi library's class HasOne, written from the project's callers:
// EventDto (channel, program) and ReferenceDto (reference) hold to-one relationships as
// HasOne<Resource>, create empty ones with HasOne<Resource>(), and read get().type and getId().
package moe.banana.jsonapi2;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.JsonReader;
import com.squareup.moshi.JsonWriter;

import java.io.IOException;

/**
 * A to-one relationship: the linkage (type and id) of the related resource, resolved against the
 * resources of the document it was read from (its "data" and its "included").
 */
public class HasOne<T extends Resource> {

    /** Reads and writes a relationship object: {"data": {"type": ..., "id": ...}} or {"data": null}. */
    static final JsonAdapter<HasOne<?>> ADAPTER = new JsonAdapter<HasOne<?>>() {
        @Override
        public HasOne<?> fromJson(JsonReader reader) throws IOException {
            if (reader.peek() == JsonReader.Token.NULL) {
                return reader.nextNull();
            }
            HasOne<Resource> hasOne = new HasOne<>();
            hasOne.pool = ResourcePool.current();
            reader.beginObject();
            while (reader.hasNext()) {
                if ("data".equals(reader.nextName()) && reader.peek() == JsonReader.Token.BEGIN_OBJECT) {
                    reader.beginObject();
                    while (reader.hasNext()) {
                        switch (reader.nextName()) {
                            case "type":
                                hasOne.linkedType = ResourceAdapter.nextNullableString(reader);
                                break;
                            case "id":
                                hasOne.linkedId = ResourceAdapter.nextNullableString(reader);
                                break;
                            default:
                                reader.skipValue();
                        }
                    }
                    reader.endObject();
                } else {
                    // "links", "meta", and a null "data" (no related resource).
                    reader.skipValue();
                }
            }
            reader.endObject();
            return hasOne;
        }

        @Override
        public void toJson(JsonWriter writer, HasOne<?> value) throws IOException {
            if (value == null) {
                writer.nullValue();
                return;
            }
            writer.beginObject();
            if (value.linkedId != null) {
                writer.name("data").beginObject();
                writer.name("type").value(value.linkedType);
                writer.name("id").value(value.linkedId);
                writer.endObject();
            } else {
                MoshiHelper.writeNullable(writer, this, "data", null, true);
            }
            writer.endObject();
        }

        @Override
        public String toString() {
            return "JsonAdapter(HasOne)";
        }
    };

    transient String linkedType;
    transient String linkedId;
    transient ResourcePool pool;

    /** An empty relationship: no related resource. */
    public HasOne() {
    }

    /**
     * The related resource from the document this relationship was read from, or null when there
     * is no linkage or the document does not hold that resource.
     */
    @SuppressWarnings("unchecked")
    public T get() {
        if (pool == null || linkedId == null) {
            return null;
        }
        return (T) pool.find(linkedType, linkedId);
    }

    /** The related resource's id, or null when there is no linkage. */
    public String getId() {
        return linkedId;
    }

    @Override
    public String toString() {
        return "HasOne{" + linkedType + ":" + linkedId + "}";
    }
}
