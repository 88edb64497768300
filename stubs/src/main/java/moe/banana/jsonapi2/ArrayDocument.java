// Stands in for the moshi-jsonapi library's class ArrayDocument, written from the project's
// callers: Response.ResponseAdapter builds one for a document whose "data" is an array (and for a
// document without "data"), adds each resource and iterates them in toJson.
package moe.banana.jsonapi2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** A document whose primary data is a list of resources. */
public class ArrayDocument<DATA, META> extends Document<META> implements Iterable<DATA> {

    private final List<DATA> data = new ArrayList<>();

    public ArrayDocument() {
    }

    ArrayDocument(Document<META> source) {
        super(source);
    }

    public void add(DATA item) {
        data.add(item);
    }

    @Override
    public Iterator<DATA> iterator() {
        return data.iterator();
    }

    @Override
    @SuppressWarnings("unchecked")
    public <D> ArrayDocument<D, META> asArrayDocument() {
        return (ArrayDocument<D, META>) this;
    }

    @Override
    public <D> ObjectDocument<D, META> asObjectDocument() {
        return new ObjectDocument<>(this);
    }
}
