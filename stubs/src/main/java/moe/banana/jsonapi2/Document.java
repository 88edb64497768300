// Stands in for the moshi-jsonapi library's class Document, written from the project's callers:
// Response.ResponseAdapter fills one while it reads a top-level JSON:API document (included
// resources, errors, meta, links, jsonapi) and writes it back in toJson.
package moe.banana.jsonapi2;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The members of a JSON:API document besides "data". The two shapes, {@link ArrayDocument} and
 * {@link ObjectDocument}, differ in their data; {@link #asArrayDocument()} and
 * {@link #asObjectDocument()} switch shape and keep everything else (the same included map and
 * error list, not copies).
 */
public abstract class Document<META> {

    /** Included resources by type and id, in document order. */
    Map<Key, Resource> included;
    List<Error> errors;
    private META meta;
    private JsonBuffer links;
    private JsonBuffer jsonApi;

    Document() {
        included = new LinkedHashMap<>();
        errors = new ArrayList<>();
    }

    /** A document of the other shape sharing everything but the data with source. */
    Document(Document<META> source) {
        included = source.included;
        errors = source.errors;
        meta = source.meta;
        links = source.links;
        jsonApi = source.jsonApi;
    }

    /**
     * The included resources as a live collection. Adding a resource includes it under its type
     * and id; a second resource with the same type and id replaces the first. Null is ignored.
     */
    public Collection<Resource> getIncluded() {
        return new AbstractCollection<Resource>() {
            @Override
            public Iterator<Resource> iterator() {
                return included.values().iterator();
            }

            @Override
            public int size() {
                return included.size();
            }

            @Override
            public boolean add(Resource resource) {
                if (resource == null) {
                    return false;
                }
                included.put(new Key(resource.getType(), resource.getId()), resource);
                return true;
            }
        };
    }

    /** The errors as a live list. */
    public List<Error> getErrors() {
        return errors;
    }

    public META getMeta() {
        return meta;
    }

    public void setMeta(META meta) {
        this.meta = meta;
    }

    public JsonBuffer getLinks() {
        return links;
    }

    public void setLinks(JsonBuffer links) {
        this.links = links;
    }

    public JsonBuffer getJsonApi() {
        return jsonApi;
    }

    public void setJsonApi(JsonBuffer jsonApi) {
        this.jsonApi = jsonApi;
    }

    /** This document when it is an array document; otherwise a new, empty one sharing the rest. */
    public abstract <DATA> ArrayDocument<DATA, META> asArrayDocument();

    /** This document when it is an object document; otherwise a new one, without data, sharing the rest. */
    public abstract <DATA> ObjectDocument<DATA, META> asObjectDocument();

    /** A resource's type and id, the key of the included map. */
    record Key(String type, String id) {
    }
}
