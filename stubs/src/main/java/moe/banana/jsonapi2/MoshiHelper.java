// Stands in for the moshi-jsonapi library's class MoshiHelper, written from the project's callers
// (Response.ResponseAdapter reads and writes optional top-level members with it).
package moe.banana.jsonapi2;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.JsonReader;
import com.squareup.moshi.JsonWriter;

import java.io.IOException;

public final class MoshiHelper {

    private MoshiHelper() {
    }

    /** Reads a value with the adapter, or consumes a JSON null and returns null. */
    public static <T> T nextNullableObject(JsonReader reader, JsonAdapter<T> adapter) throws IOException {
        if (reader.peek() == JsonReader.Token.NULL) {
            return reader.nextNull();
        }
        return adapter.fromJson(reader);
    }

    /**
     * Writes the member when the value is not null; a null value leaves the member out. The value
     * is typed Object because Response.ResponseAdapter passes the meta of a raw Document here;
     * the adapter must accept it.
     */
    @SuppressWarnings("unchecked")
    public static void writeNullable(JsonWriter writer, JsonAdapter<?> adapter, String name, Object value) throws IOException {
        writeNullable(writer, (JsonAdapter<Object>) adapter, name, value, false);
    }

    /**
     * Writes the member when the value is not null. A null value is written as an explicit
     * {@code "name": null} when writeNull is true (whatever the writer's serializeNulls says), and
     * left out otherwise.
     */
    public static <T> void writeNullable(JsonWriter writer, JsonAdapter<T> adapter, String name, T value, boolean writeNull)
            throws IOException {
        if (value != null) {
            writer.name(name);
            adapter.toJson(writer, value);
        } else if (writeNull) {
            boolean serializeNulls = writer.getSerializeNulls();
            writer.setSerializeNulls(true);
            try {
                writer.name(name).nullValue();
            } finally {
                writer.setSerializeNulls(serializeNulls);
            }
        }
    }
}
