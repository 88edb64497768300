// Part of the stand-in for the moshi-jsonapi library (package moe.banana.jsonapi2), written from
// the project's callers: not a class the app uses. It lets HasOne.get() find the related resource
// among the resources of the document being read.
package moe.banana.jsonapi2;

import java.util.HashMap;
import java.util.Map;

/**
 * The resources read from one document, by type and id. While a document (or a lone resource) is
 * being read, its pool is the thread's current one; every resource read adds itself, and every
 * relationship read keeps a reference to it, so lookups made after the read see "data" and
 * "included" alike, whatever their order in the document.
 */
final class ResourcePool {

    private static final ThreadLocal<ResourcePool> CURRENT = new ThreadLocal<>();

    private final Map<Document.Key, Resource> resources = new HashMap<>();

    static ResourcePool current() {
        return CURRENT.get();
    }

    /** Makes pool the thread's current pool and returns the one it replaces (maybe null). */
    static ResourcePool enter(ResourcePool pool) {
        ResourcePool outer = CURRENT.get();
        CURRENT.set(pool);
        return outer;
    }

    /** Puts back the pool enter() replaced. */
    static void leave(ResourcePool outer) {
        if (outer == null) {
            CURRENT.remove();
        } else {
            CURRENT.set(outer);
        }
    }

    /**
     * Adds a resource. The first resource with a given type and id stays, unless it was read as
     * plain Resource and this one as a subclass: the typed one is the more useful answer.
     */
    void add(Resource resource) {
        Document.Key key = new Document.Key(resource.getType(), resource.getId());
        Resource known = resources.get(key);
        if (known == null || (known.getClass() == Resource.class && resource.getClass() != Resource.class)) {
            resources.put(key, resource);
        }
    }

    Resource find(String type, String id) {
        return resources.get(new Document.Key(type, id));
    }
}
