// Stands in for the moshi-jsonapi library's class ObjectDocument, written from the project's
// callers: Response.ResponseAdapter builds one for a document whose "data" is an object or null,
// sets it, and in toJson writes "data" from get() and hasData().
package moe.banana.jsonapi2;

/**
 * A document whose primary data is one resource or null. hasData() tells an explicit
 * {@code "data": null} (set(null)) from data never set.
 */
public class ObjectDocument<DATA, META> extends Document<META> {

    private DATA data;
    private boolean hasData;

    public ObjectDocument() {
    }

    ObjectDocument(Document<META> source) {
        super(source);
    }

    public void set(DATA data) {
        this.data = data;
        hasData = true;
    }

    public DATA get() {
        return data;
    }

    public boolean hasData() {
        return hasData;
    }

    @Override
    public <D> ArrayDocument<D, META> asArrayDocument() {
        return new ArrayDocument<>(this);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <D> ObjectDocument<D, META> asObjectDocument() {
        return (ObjectDocument<D, META>) this;
    }
}
