// Stands in for the moshi-jsonapi library's class Error, written from the project's callers:
// Response.ResponseAdapter reads the members of a document's "errors" array into it with
// moshi.adapter(Error.class). Named like java.lang.Error, which it shadows inside this package.
package moe.banana.jsonapi2;

/**
 * A JSON:API error object. Moshi reads and writes it through its reflective class adapter, so
 * the field names are the member names; the object members are kept raw.
 */
public class Error {

    private String id;
    private JsonBuffer links;
    private String status;
    private String code;
    private String title;
    private String detail;
    private JsonBuffer source;
    private JsonBuffer meta;

    public Error() {
    }

    public String getId() {
        return id;
    }

    public JsonBuffer getLinks() {
        return links;
    }

    /** The HTTP status code, as a string. */
    public String getStatus() {
        return status;
    }

    public String getCode() {
        return code;
    }

    public String getTitle() {
        return title;
    }

    public String getDetail() {
        return detail;
    }

    public JsonBuffer getSource() {
        return source;
    }

    public JsonBuffer getMeta() {
        return meta;
    }

    @Override
    public String toString() {
        return "Error{status=" + status + ", code=" + code + ", title=" + title + ", detail=" + detail + "}";
    }
}
