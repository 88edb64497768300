// Stands in for the moshi-jsonapi library's class Resource, written from the project's callers:
// the DTOs in tv5.cattani.api.dto extend it (calling Resource()) and the app reads dto.id and
// dto.type; Response.ResponseAdapter reads included resources with moshi.adapter(Resource.class).
package moe.banana.jsonapi2;

/**
 * A JSON:API resource object. A subclass's own fields are the resource's attributes (read and
 * written by Moshi's reflective class adapter, so {@code @field:Json} names apply) and its
 * {@link HasOne} fields its relationships; the fields here are transient so that adapter leaves
 * them alone. A resource read as plain {@code Resource} keeps its attributes and relationships
 * as raw JSON and writes them back unchanged.
 */
public class Resource implements ResourceIdentifier {

    transient String id;
    transient String type;
    transient JsonBuffer meta;
    transient JsonBuffer links;
    transient JsonBuffer rawAttributes;
    transient JsonBuffer rawRelationships;

    public Resource() {
    }

    @Override
    public String getId() {
        return id;
    }

    /**
     * The type the resource was read with; for a resource not read from JSON, the type its class
     * names in {@link JsonApi} (null when it names none).
     */
    @Override
    public String getType() {
        if (type != null) {
            return type;
        }
        JsonApi jsonApi = getClass().getAnnotation(JsonApi.class);
        return jsonApi == null ? null : jsonApi.type();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{type=" + getType() + ", id=" + id + "}";
    }
}
