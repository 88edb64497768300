/*
 * Reads and writes JSON:API-style top-level documents with Moshi. ResponseAdapter.fromJson walks
 * the top-level object once, creating the typed response through createResponse. It routes "data"
 * to the addItem or setItem hooks that subclasses define, while every other key goes to
 * handleData. Parsed parts are also gathered into a Document stored on the response, and toJson
 * writes only from that Document, not from the response's own fields.
 */
package moe.banana.jsonapi2;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.JsonReader;
import com.squareup.moshi.JsonWriter;
import com.squareup.moshi.Moshi;

import java.io.IOException;
import java.util.Collection;
import java.util.List;

public class Response<META> {
    Document<META> document;
    META meta;

    public META getMeta() {
        return meta;
    }

    public void setMeta(META meta) {
        this.meta = meta;
    }

    public Response() {

    }

    /**
     * Copies the meta and document references, so both responses share one Document; the META cast
     * is unchecked because the parameter is a raw Response.
     */
    public Response(Response response) {
        meta = (META) response.meta;
        document = response.document;
    }

    /**
     * Each adapter is looked up once in the constructor from the given Moshi and reused for every
     * read and write.
     */
    abstract static class ResponseAdapter<DATA extends ResourceIdentifier, META, T extends Response> extends JsonAdapter<T> {
        JsonAdapter<JsonBuffer> jsonBufferJsonAdapter;
        JsonAdapter<Resource> resourceJsonAdapter;
        JsonAdapter<META> metaJsonAdapter;
        JsonAdapter<DATA> dataJsonAdapter;
        JsonAdapter<Error> errorJsonAdapter;

        public ResponseAdapter(Class<DATA> dataClass, Class<META> metaClass, Moshi moshi) {
            jsonBufferJsonAdapter = moshi.adapter(JsonBuffer.class);
            resourceJsonAdapter = moshi.adapter(Resource.class);
            metaJsonAdapter = moshi.adapter(metaClass);
            dataJsonAdapter = moshi.adapter(dataClass);
            errorJsonAdapter = moshi.adapter(Error.class);
        }

        /**
         * Handles every top-level key except "data": included resources and errors are appended to
         * the document's own collections, meta goes to both response and document, links and
         * jsonapi are kept as raw buffers, and unknown keys are skipped so reading can continue.
         */
        protected void handleData(String name, JsonReader reader, Document document, T response) throws IOException {
            switch (name) {
                case "included":
                    reader.beginArray();
                    Collection<Resource> resources = document.getIncluded();
                    while (reader.hasNext()) {
                        resources.add(resourceJsonAdapter.fromJson(reader));
                    }
                    reader.endArray();
                    break;
                case "errors":
                    reader.beginArray();
                    List<Error> errors = document.getErrors();
                    while (reader.hasNext()) {
                        errors.add(errorJsonAdapter.fromJson(reader));
                    }
                    reader.endArray();
                    break;
                case "meta":
                    META meta = MoshiHelper.nextNullableObject(reader, metaJsonAdapter);
                    response.setMeta(meta);
                    document.setMeta(meta);
                    break;
                case "links":
                    document.setLinks(MoshiHelper.nextNullableObject(reader, jsonBufferJsonAdapter));
                    break;
                case "jsonapi":
                    document.setJsonApi(MoshiHelper.nextNullableObject(reader, jsonBufferJsonAdapter));
                    break;
                default:
                    reader.skipValue();
            }
        }

        @Override
        public T fromJson(JsonReader reader) throws IOException {
            // A JSON null yields null without creating a response.
            if (reader.peek() == JsonReader.Token.NULL) {
                return null;
            }
            T response = createResponse();
            // Starts as an ArrayDocument; keys read before "data" land in this instance, and
            // "data" then replaces it with the result of asArrayDocument or asObjectDocument.
            Document document = new ArrayDocument();
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                switch (name) {
                    case "data":
                        if (reader.peek() == JsonReader.Token.BEGIN_ARRAY) {
                            document = document.asArrayDocument();
                            reader.beginArray();
                            while (reader.hasNext()) {
                                DATA data = dataJsonAdapter.fromJson(reader);
                                addItem(response, data);
                                ((ArrayDocument) document).add(data);
                            }
                            reader.endArray();
                        } else if (reader.peek() == JsonReader.Token.BEGIN_OBJECT) {
                            document = document.asObjectDocument();
                            DATA data = dataJsonAdapter.fromJson(reader);
                            setItem(response, data);
                            ((ObjectDocument) document).set(data);
                        } else if (reader.peek() == JsonReader.Token.NULL) {
                            reader.nextNull();
                            setItem(response, null);
                            document = document.asObjectDocument();
                            ((ObjectDocument) document).set(null);
                        } else {
                            reader.skipValue();
                        }
                        break;
                    default:
                        handleData(name, reader, document, response);
                }
            }
            reader.endObject();
            // The response gets its Document only after the whole object has been read.
            response.document = document;
            return response;
        }

        @Override
        public void toJson(JsonWriter writer, T value) throws IOException {
            writer.beginObject();
            Document document = value.document;
            // ArrayDocument data becomes a JSON array; ObjectDocument data is written through
            // writeNullable together with hasData(), and any other Document writes no data key.
            if (document instanceof ArrayDocument) {
                writer.name("data");
                writer.beginArray();
                for (DATA data : (ArrayDocument<DATA,?>) document) {
                    dataJsonAdapter.toJson(writer, data);
                }
                writer.endArray();
            } else if (document instanceof ObjectDocument) {
                ObjectDocument<DATA, META> objectDocument = (ObjectDocument) document;
                MoshiHelper.writeNullable(writer, dataJsonAdapter, "data", objectDocument.get(), objectDocument.hasData());
            }
            // Empty included and errors collections are left out of the output instead of being
            // written as empty arrays.
            if (document.included.size() > 0) {
                writer.name("included");
                writer.beginArray();
                for (Object resource : document.included.values()) {
                    resourceJsonAdapter.toJson(writer, (Resource) resource);
                }
                writer.endArray();
            }
            if (document.errors.size() > 0) {
                writer.name("errors");
                writer.beginArray();
                for (Object error : document.errors) {
                    errorJsonAdapter.toJson(writer, (Error) error);
                }
                writer.endArray();
            }
            // Meta is taken from the document, so a value set only through Response.setMeta is not
            // written.
            MoshiHelper.writeNullable(writer, metaJsonAdapter, "meta", document.getMeta());
            MoshiHelper.writeNullable(writer, jsonBufferJsonAdapter, "links", document.getLinks());
            MoshiHelper.writeNullable(writer, jsonBufferJsonAdapter, "jsonapi", document.getJsonApi());
            writer.endObject();
        }

        /**
         * addItem runs once per array element, setItem once for object or null data, and
         * createResponse once per non-null fromJson call.
         */
        protected abstract void addItem(T response, DATA data);

        protected abstract void setItem(T response, DATA data);

        protected abstract T createResponse();
    }
}
