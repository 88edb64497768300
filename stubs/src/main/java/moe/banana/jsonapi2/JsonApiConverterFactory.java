// Stands in for the moshi-jsonapi library's class JsonApiConverterFactory, written from the
// project's callers: tv5.cattani.api.RetrofitApi adds JsonApiConverterFactory.create(moshi) to
// Retrofit ahead of converter-moshi's MoshiConverterFactory.
package moe.banana.jsonapi2;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.JsonDataException;
import com.squareup.moshi.JsonReader;
import com.squareup.moshi.Moshi;
import com.squareup.moshi.Types;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import okhttp3.ResponseBody;
import retrofit2.Converter;
import retrofit2.Retrofit;

/**
 * Converts response bodies into the JSON:API document types of this package (ItemResponse,
 * ListResponse) with the given Moshi, which must have {@link ResourceAdapterFactory} added. For
 * every other type it declines, so the next converter (plain Moshi) handles it.
 */
public final class JsonApiConverterFactory extends Converter.Factory {

    private final Moshi moshi;

    private JsonApiConverterFactory(Moshi moshi) {
        this.moshi = moshi;
    }

    public static JsonApiConverterFactory create(Moshi moshi) {
        if (moshi == null) {
            throw new NullPointerException("moshi == null");
        }
        return new JsonApiConverterFactory(moshi);
    }

    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
        if (!ResourceAdapterFactory.isDocumentType(Types.getRawType(type))) {
            return null;
        }
        JsonAdapter<Object> adapter = moshi.adapter(type);
        return body -> {
            try {
                JsonReader reader = JsonReader.of(body.source());
                Object document = adapter.fromJson(reader);
                if (reader.peek() != JsonReader.Token.END_DOCUMENT) {
                    throw new JsonDataException("JSON document was not fully consumed.");
                }
                return document;
            } finally {
                body.close();
            }
        };
    }
}
