/*
 * Wraps a single decoded resource, or null, alongside the meta kept by Response, and supplies the
 * hooks that Response.ResponseAdapter calls while reading "data".
 */
package moe.banana.jsonapi2;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;

public class ItemResponse<DATA, META> extends Response<META> {

    private DATA data;

    public DATA getData() {
        return data;
    }

    public void set(DATA data) {
        this.data = data;
    }

    static class ItemResponseAdapter<DATA extends ResourceIdentifier, META> extends ResponseAdapter<DATA, META, ItemResponse> {

        JsonAdapter<DATA> dataJsonAdapter;

        public ItemResponseAdapter(Class<DATA> dataClass, Class<META> metaClass, Moshi moshi) {
            super(dataClass, metaClass, moshi);
            dataJsonAdapter = moshi.adapter(dataClass);
        }

        @Override
        protected ItemResponse createResponse() {
            return new ItemResponse();
        }

        @Override
        protected void setItem(ItemResponse response, DATA data) {
            response.data = data;
        }

        /**
         * Array elements under "data" still go into the ArrayDocument in fromJson but are not
         * stored here, so getData stays null for an array payload.
         */
        @Override
        protected void addItem(ItemResponse response, DATA data) {
        }
    }
}
