/*
 * Collects decoded resources in an ArrayList that starts empty and is returned directly by
 * getData, so callers see and can change the live list; the adapter fills it through add.
 */
package moe.banana.jsonapi2;

import com.squareup.moshi.Moshi;

import java.util.ArrayList;
import java.util.List;

public class ListResponse<DATA, META> extends Response<META> {

    private List<DATA> dataList = new ArrayList<>();

    public ListResponse() {
    }

    public void add(DATA data) {
        dataList.add(data);
    }

    public List<DATA> getData() {
        return dataList;
    }

    static class ListResponseAdapter<DATA extends ResourceIdentifier, META> extends ResponseAdapter<DATA, META, ListResponse> {

        public ListResponseAdapter(Class<DATA> dataClass, Class<META> metaClass, Moshi moshi) {
            super(dataClass, metaClass, moshi);
        }

        @Override
        protected void addItem(ListResponse response, DATA data) {
            response.add(data);
        }

        /**
         * Object or null "data" leaves the list empty; only array elements reach add.
         */
        @Override
        protected void setItem(ListResponse response, DATA data) {

        }

        @Override
        protected ListResponse createResponse() {
            return new ListResponse();
        }
    }
}
