// Stands in for the moshi-jsonapi library's class ResourceAdapterFactory, written from the
// project's callers: tv5.cattani.api.RetrofitApi adds ResourceAdapterFactory.builder().build() to
// its Moshi.Builder; the project's ItemResponse and ListResponse carry their own adapters, which
// this factory builds.
package moe.banana.jsonapi2;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.JsonReader;
import com.squareup.moshi.JsonWriter;
import com.squareup.moshi.Moshi;
import com.squareup.moshi.Types;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The JSON:API adapters for a Moshi instance:
 * <ul>
 * <li>a document type of this package ({@code ItemResponse<DATA, META>},
 * {@code ListResponse<DATA, META>}, any subclass of {@code Response} that declares a concrete
 * nested JsonAdapter with a {@code (Class<DATA>, Class<META>, Moshi)} constructor): that nested
 * adapter, built for the DATA and META classes of the requested parameterized type;</li>
 * <li>a Resource subclass: a resource adapter for exactly that class, whatever type name the
 * document gives (so "data" is always read as the class the caller declared);</li>
 * <li>Resource itself (the "included" members): the class {@link Builder#add registered} for the
 * resource's type name, or plain Resource;</li>
 * <li>{@link JsonBuffer} and {@link HasOne}.</li>
 * </ul>
 */
public final class ResourceAdapterFactory implements JsonAdapter.Factory {

    /** The document base class of this package, which the app holds (out of this module's sight). */
    private static final String RESPONSE_CLASS = "moe.banana.jsonapi2.Response";

    private final Map<String, Class<? extends Resource>> types;

    private ResourceAdapterFactory(Map<String, Class<? extends Resource>> types) {
        this.types = Collections.unmodifiableMap(new LinkedHashMap<>(types));
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {

        private final Map<String, Class<? extends Resource>> types = new LinkedHashMap<>();

        private Builder() {
        }

        /**
         * Registers resource classes by their {@link JsonApi} type, for resources read as plain
         * {@code Resource} (included resources). When two classes name the same type, the first
         * registered reads it there; "data" is read by the declared class either way.
         */
        @SafeVarargs
        public final Builder add(Class<? extends Resource>... classes) {
            for (Class<? extends Resource> resourceClass : classes) {
                JsonApi jsonApi = resourceClass.getAnnotation(JsonApi.class);
                if (jsonApi == null) {
                    throw new IllegalArgumentException(resourceClass.getName() + " is not annotated with @JsonApi");
                }
                types.putIfAbsent(jsonApi.type(), resourceClass);
            }
            return this;
        }

        public ResourceAdapterFactory build() {
            return new ResourceAdapterFactory(types);
        }
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public JsonAdapter<?> create(Type type, Set<? extends Annotation> annotations, Moshi moshi) {
        if (!annotations.isEmpty()) {
            return null;
        }
        Class<?> rawType = Types.getRawType(type);
        if (rawType == JsonBuffer.class) {
            return JsonBuffer.ADAPTER;
        }
        if (rawType == HasOne.class) {
            return HasOne.ADAPTER;
        }
        if (rawType == Resource.class) {
            ResourceAdapter<Resource> plain = new ResourceAdapter<>(Resource.class, null, moshi);
            return types.isEmpty() ? plain : new PolymorphicAdapter(types, plain, moshi);
        }
        if (Resource.class.isAssignableFrom(rawType)) {
            JsonAdapter<Resource> fields = moshi.nextAdapter(this, type, annotations);
            return new ResourceAdapter(rawType, fields, moshi);
        }
        if (isDocumentType(rawType)) {
            return documentAdapter(type, rawType, moshi);
        }
        return null;
    }

    /** Whether the class is the package's Response or one of its subclasses. */
    static boolean isDocumentType(Class<?> rawType) {
        for (Class<?> c = rawType; c != null; c = c.getSuperclass()) {
            if (c.getName().equals(RESPONSE_CLASS)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The document class's own nested adapter, made by reflection: this module is compiled
     * before the app, which holds Response, ItemResponse and ListResponse. The adapter class is
     * looked up on the requested class itself, so it comes from that class's own loader.
     */
    @SuppressWarnings("unchecked")
    private static JsonAdapter<?> documentAdapter(Type type, Class<?> rawType, Moshi moshi) {
        Class<?> adapterClass = null;
        for (Class<?> nested : rawType.getDeclaredClasses()) {
            if (JsonAdapter.class.isAssignableFrom(nested) && !Modifier.isAbstract(nested.getModifiers())) {
                adapterClass = nested;
                break;
            }
        }
        if (adapterClass == null) {
            return null;
        }
        Type[] arguments = type instanceof ParameterizedType
                ? ((ParameterizedType) type).getActualTypeArguments() : new Type[0];
        Class<?> dataClass = arguments.length > 0 ? Types.getRawType(arguments[0]) : Resource.class;
        if (!ResourceIdentifier.class.isAssignableFrom(dataClass)) {
            dataClass = Resource.class;
        }
        Class<?> metaClass = arguments.length > 1 ? Types.getRawType(arguments[1]) : Object.class;
        try {
            Constructor<?> constructor = adapterClass.getDeclaredConstructor(Class.class, Class.class, Moshi.class);
            constructor.setAccessible(true);
            return new DocumentAdapter((JsonAdapter<Object>) constructor.newInstance(dataClass, metaClass, moshi), type);
        } catch (NoSuchMethodException | InstantiationException | IllegalAccessException e) {
            throw new IllegalStateException("Cannot build " + adapterClass.getName() + " for " + type, e);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            throw new IllegalStateException("Cannot build " + adapterClass.getName() + " for " + type, cause);
        }
    }

    /**
     * Wraps a document adapter so that the resources of each document read share one
     * {@link ResourcePool}, which their relationships resolve against.
     */
    private static final class DocumentAdapter extends JsonAdapter<Object> {
        private final JsonAdapter<Object> delegate;
        private final Type type;

        DocumentAdapter(JsonAdapter<Object> delegate, Type type) {
            this.delegate = delegate;
            this.type = type;
        }

        @Override
        public Object fromJson(JsonReader reader) throws IOException {
            // The document adapter answers a JSON null with null but leaves the null unread.
            if (reader.peek() == JsonReader.Token.NULL) {
                return reader.nextNull();
            }
            ResourcePool outer = ResourcePool.enter(new ResourcePool());
            try {
                return delegate.fromJson(reader);
            } finally {
                ResourcePool.leave(outer);
            }
        }

        @Override
        public void toJson(JsonWriter writer, Object value) throws IOException {
            delegate.toJson(writer, value);
        }

        @Override
        public String toString() {
            return "JsonAdapter(JSON:API document " + type + ")";
        }
    }

    /** Reads a resource as the class registered for its type name, or as plain Resource. */
    private static final class PolymorphicAdapter extends JsonAdapter<Resource> {
        private final Map<String, Class<? extends Resource>> types;
        private final JsonAdapter<Resource> plain;
        private final Moshi moshi;

        PolymorphicAdapter(Map<String, Class<? extends Resource>> types, JsonAdapter<Resource> plain, Moshi moshi) {
            this.types = types;
            this.plain = plain;
            this.moshi = moshi;
        }

        @Override
        public Resource fromJson(JsonReader reader) throws IOException {
            if (reader.peek() != JsonReader.Token.BEGIN_OBJECT) {
                return plain.fromJson(reader);
            }
            Class<? extends Resource> resourceClass = types.get(peekType(reader));
            return resourceClass == null ? plain.fromJson(reader) : moshi.adapter(resourceClass).fromJson(reader);
        }

        private static String peekType(JsonReader reader) throws IOException {
            JsonReader peek = reader.peekJson();
            try {
                peek.beginObject();
                while (peek.hasNext()) {
                    if ("type".equals(peek.nextName()) && peek.peek() == JsonReader.Token.STRING) {
                        return peek.nextString();
                    }
                    peek.skipValue();
                }
                return null;
            } finally {
                peek.close();
            }
        }

        @Override
        @SuppressWarnings("unchecked")
        public void toJson(JsonWriter writer, Resource value) throws IOException {
            if (value == null || value.getClass() == Resource.class) {
                plain.toJson(writer, value);
            } else {
                ((JsonAdapter<Resource>) moshi.adapter(value.getClass())).toJson(writer, value);
            }
        }

        @Override
        public String toString() {
            return "JsonAdapter(JSON:API resource by type " + types.keySet() + ")";
        }
    }
}
