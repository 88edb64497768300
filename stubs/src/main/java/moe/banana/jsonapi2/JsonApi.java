// Stands in for the moshi-jsonapi library's class JsonApi, written from the project's callers:
// the DTOs in tv5.cattani.api.dto carry @JsonApi(type = "...") to name their JSON:API resource type.
package moe.banana.jsonapi2;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the JSON:API resource type of a {@link Resource} subclass. The name is used when a
 * resource is written without a type of its own and when resources of that type are read as
 * {@code Resource} (see {@link ResourceAdapterFactory.Builder#add}).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface JsonApi {
    String type();
}
