// Stands in for the moshi-jsonapi library's class JsonBuffer, written from the project's callers:
// Response.ResponseAdapter keeps a document's "links" and "jsonapi" members in it and writes them
// back unchanged.
package moe.banana.jsonapi2;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.JsonReader;
import com.squareup.moshi.JsonWriter;

import java.io.IOException;

import okio.Buffer;
import okio.ByteString;

/**
 * One JSON value (object, array or scalar) kept as its raw text. Numbers keep their literal,
 * strings their content, nulls inside objects are kept. Moshi reads and writes it through
 * {@link #ADAPTER}, which {@link ResourceAdapterFactory} hands out for {@code JsonBuffer}.
 */
public final class JsonBuffer {

    static final JsonAdapter<JsonBuffer> ADAPTER = new JsonAdapter<JsonBuffer>() {
        @Override
        public JsonBuffer fromJson(JsonReader reader) throws IOException {
            if (reader.peek() == JsonReader.Token.NULL) {
                return reader.nextNull();
            }
            return read(reader);
        }

        @Override
        public void toJson(JsonWriter writer, JsonBuffer value) throws IOException {
            if (value == null) {
                writer.nullValue();
            } else {
                value.write(writer);
            }
        }

        @Override
        public String toString() {
            return "JsonAdapter(JsonBuffer)";
        }
    };

    private final ByteString json;

    private JsonBuffer(ByteString json) {
        this.json = json;
    }

    /** Reads the reader's next value, whatever its kind, into a buffer. */
    static JsonBuffer read(JsonReader reader) throws IOException {
        Buffer buffer = new Buffer();
        JsonWriter writer = JsonWriter.of(buffer);
        writer.setSerializeNulls(true);
        copy(reader, writer);
        writer.flush();
        return new JsonBuffer(buffer.readByteString());
    }

    /** Writes the kept value as it was read. */
    void write(JsonWriter writer) throws IOException {
        writer.value(new Buffer().write(json));
    }

    /** Copies one value, token by token, from reader to writer. */
    private static void copy(JsonReader reader, JsonWriter writer) throws IOException {
        switch (reader.peek()) {
            case BEGIN_ARRAY:
                reader.beginArray();
                writer.beginArray();
                while (reader.hasNext()) {
                    copy(reader, writer);
                }
                reader.endArray();
                writer.endArray();
                break;
            case BEGIN_OBJECT:
                reader.beginObject();
                writer.beginObject();
                while (reader.hasNext()) {
                    writer.name(reader.nextName());
                    copy(reader, writer);
                }
                reader.endObject();
                writer.endObject();
                break;
            case STRING:
                writer.value(reader.nextString());
                break;
            case NUMBER:
                // nextString gives the number's literal; writing it as a source keeps it exactly.
                writer.value(new Buffer().writeUtf8(reader.nextString()));
                break;
            case BOOLEAN:
                writer.value(reader.nextBoolean());
                break;
            case NULL:
                reader.nextNull();
                writer.nullValue();
                break;
            default:
                throw new IllegalStateException("Expected a JSON value but was " + reader.peek() + " at path " + reader.getPath());
        }
    }

    /** The kept JSON text. */
    @Override
    public String toString() {
        return json.utf8();
    }
}
