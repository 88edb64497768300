// Stands in for the moshi-jsonapi library's class ResourceIdentifier, written from the project's
// callers: Response.ResponseAdapter bounds its DATA with it; Resource implements it.
package moe.banana.jsonapi2;

/** The pair that identifies a JSON:API resource: its type and its id. */
public interface ResourceIdentifier {

    String getType();

    String getId();
}
