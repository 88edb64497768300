/*
 * Shows a searchable list of channels, episodes and movies next to the player and keeps it in step
 * with other views through local broadcasts. The first ACTION_ITEMS_LOADED broadcast that carries
 * a collection id fills mOriginalItems, the current events and the selected item. It then posts
 * either a filtered refresh or, for a movie collection, a list that loads further pages as it
 * scrolls. A click sends ACTION_NAVIGATE_TO stamped with this fragment's id. An ACTION_NAVIGATE_TO
 * from any other id moves mSelectedItem and reruns the filter. Typing narrows the adapter through
 * NavigationFilter, and the header hides while the player reports state 4.
 */
package com.talnemex.tv5.cattani.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ListView;

import com.talnemex.baselib.mediacontent.IBase;
import com.talnemex.baselib.parcelables.ParcelableCollection;
import com.talnemex.baselib.recievers.BaseReciever;
import com.talnemex.libmediaplayercommon.base.states.IMediaPlayerEventsListener;
import com.talnemex.libmediaplayercommon.base.states.IMediaPlayerStateChangeListener;
import com.talnemex.libmediaplayercommon.base.states.MediaPlayerStateMachineAdapter;
import com.talnemex.tv5.activity.ActivityMainPlayerBase;
import com.talnemex.tv5.cattani.ConfigManager;
import com.talnemex.tv5.cattani.R;
import com.talnemex.tv5.cattani.data.Channel;
import com.talnemex.tv5.cattani.data.Episode;
import com.talnemex.tv5.cattani.data.IContent;
import com.talnemex.tv5.cattani.utils.ContentAdapter;
import com.talnemex.tv5.data.Event;
import com.talnemex.tv5.fragment.base.BaseLibUiFragment;
import com.talnemex.tv5.utils.CurrentEventsHelper;
import com.talnemex.tv5.utils.IncrementalLoadingSimpleAdapterWrapper;

import java.util.ArrayList;
import java.util.List;

/**
 * The player state listener is registered only between onStart and onStop, through
 * mStatesListener, so onMediaPlayerStateChanged fires only while the fragment is started.
 */
public class FragmentPlayerNavigation extends BaseLibUiFragment implements AdapterView.OnItemClickListener, IMediaPlayerStateChangeListener {
    public static final String ACTION_NAVIGATE_TO = "FragmentPlayerNavigation.ACTION_NAVIGATE_TO";
    public static final String ACTION_ITEMS_LOADED = "FragmentPlayerNavigation.ACTION_ITEMS_LOADED";

    /**
     * Wraps the matched list so publishResults can cast FilterResults.values back to a known type.
     */
    private static class MyFilterResult {
        public MyFilterResult(ArrayList<IContent> items) {
            this.items = items;
        }
        public ArrayList<IContent> items;
    }

    private View mHeader;
    private EditText mSearch;
    private ListView mList;
    private View mProgress;

    private NavigationContentAdapter mAdapter;
    /**
     * Full list from the accepted ACTION_ITEMS_LOADED broadcast; it stays null until then, and the
     * search watcher and NavigationFilter do nothing while it is null.
     */
    private ArrayList<IContent> mOriginalItems;
    /**
     * Matched against list rows by getId, not by reference, so an equal item from a freshly sent
     * list still counts as selected.
     */
    private IContent mSelectedItem;
    /**
     * Replaced both in onCreateView and in the ITEMS_LOADED receiver; whichever assignment ran
     * last decides which list searches run over.
     */
    private Filter mFilter;
    /**
     * Stays true until a filter result manages to scroll to the selection; navigate broadcasts set
     * it again so the next result repositions the list.
     */
    private boolean mNeedUpdateSelection = true;
    private ActivityMainPlayerBase mActivity;
    private CurrentEventsHelper mEvents;
    private int mCollectionTotalCount;
    /**
     * Once set to a non-empty value, later ITEMS_LOADED broadcasts are ignored by the check in the
     * receiver.
     */
    private String mCollectionId;
    private final IMediaPlayerEventsListener mStatesListener = new MediaPlayerStateMachineAdapter(this);


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = castActivity(ActivityMainPlayerBase.class);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        IntentFilter filter = new IntentFilter(ACTION_ITEMS_LOADED);
        registerLocal(new BaseReciever() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only a broadcast arriving while mCollectionId is empty is applied; one without a
                // collection id leaves it empty, so a later broadcast can replace the data again.
                if (TextUtils.isEmpty(mCollectionId)) {
                    mOriginalItems = ParcelableCollection.getParcelableArrayList(intent.getExtras(), "items");
                    @SuppressWarnings("unchecked")
                    ArrayList<Event> events = intent.getParcelableArrayListExtra("events");
                    if (events != null) {
                        mEvents = new CurrentEventsHelper(events);
                    }
                    // Missing extra means index 0; any out-of-range index clears the selection,
                    // e.g. "selected" 5 with 3 items gives null.
                    final int selectedIndex = intent.getIntExtra("selected", 0);
                    if (selectedIndex >= 0 && selectedIndex < mOriginalItems.size()) {
                        mSelectedItem = mOriginalItems.get(selectedIndex);
                    } else {
                        mSelectedItem = null;
                    }
                    mCollectionId = intent.getStringExtra("collection_id");
                    mCollectionTotalCount = intent.getIntExtra("total", 0);
                    // A collection id together with a selected movie takes the paged updateView
                    // path; every other combination goes through the filter.
                    if (TextUtils.isEmpty(mCollectionId) || mSelectedItem == null
                            || mSelectedItem.describeContents() != IBase.TYPE_MOVIE) {
                        final IContent category = intent.getParcelableExtra("category");
                        // The filter runs over only the channel, episode and movie subset of the
                        // new list.
                        mFilter = new NavigationFilter(filterItems(mOriginalItems));
                        // Posted through mHandler so the view work happens after onReceive
                        // returns; both update methods return early if the view has not been
                        // created yet.
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                updateViewWithFilter(category);
                            }
                        });
                    } else {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                updateView();
                            }
                        });
                    }
                }
            }
        }, filter);

        IntentFilter navTo = new IntentFilter(ACTION_NAVIGATE_TO);
        registerLocal(new BaseReciever() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final int id = intent.getIntExtra("id", 0);
                // Skips broadcasts this fragment sent itself, since onItemClick stamps them with
                // getId(), so its own clicks are not applied twice.
                if (id != getId()) {
                    // The index is read against the sent list when there is one, else against
                    // mOriginalItems.
                    ArrayList<IContent> source = mOriginalItems;
                    if (intent.hasExtra("items")) {
                        source = ParcelableCollection.getParcelableArrayList(intent.getExtras(), "items");
                    }
                    // Same bounds rule as the loaded broadcast: an index outside the chosen list
                    // clears the selection.
                    int selectedIndex = intent.getIntExtra("selected", 0);
                    if (selectedIndex >= 0 && selectedIndex < source.size()) {
                        mSelectedItem = source.get(selectedIndex);
                    } else {
                        mSelectedItem = null;
                    }
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Without an adapter there is no view yet, so only mSelectedItem
                            // changes here.
                            if (mAdapter != null) {
                                mNeedUpdateSelection = true;
                                // Rerunning the filter with the current search text lets
                                // publishResults scroll to the new selection.
                                mFilter.filter(mSearch.getText());
                            }
                        }
                    });
                }
            }
        }, navTo);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_player_navigation, container, false);
        mHeader = view.findViewById(R.id.header_container);
        mList = (ListView) view.findViewById(R.id.list);
        mProgress = view.findViewById(R.id.progress);
        mSearch = (EditText) view.findViewById(R.id.search);
        // After items have arrived the list starts with the filtered subset; otherwise it starts
        // empty, and the filter built below searches that same list.
        ArrayList<IContent> items = mOriginalItems == null ? new ArrayList<IContent>()
                : new ArrayList<>(filterItems(mOriginalItems));
        mAdapter = new NavigationContentAdapter(inflater, mEvents, items, ConfigManager.getTimestampDiff());
        mFilter = new NavigationFilter(items);
        mList.setOnItemClickListener(this);
        mList.setAdapter(mAdapter);
        mSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Typing has no effect until at least one item has been loaded.
                if (mOriginalItems != null && mOriginalItems.size() > 0)
                    mFilter.filter(s);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        view.findViewById(R.id.clear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting empty text fires onTextChanged, so the filter restores the whole list.
                mSearch.setText("");
            }
        });
        return view;
    }

    /**
     * Keeps channels, episodes and movies in their original order and drops every other content
     * type, e.g. [channel, other, movie] gives [channel, movie].
     */
    private List<IContent> filterItems(List<IContent> items) {
        List<IContent> res = new ArrayList<>();
        for (IContent item : items) {
            switch (item.describeContents()) {
                case IBase.TYPE_CHANNEL:
                case IBase.TYPE_EPISODE:
                case IBase.TYPE_MOVIE:
                    res.add(item);
                    break;
            }
        }
        return res;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // ListView positions count header views, so they are shifted to adapter indexes; a click
        // on a header gives a negative index and is ignored.
        position -= mList.getHeaderViewsCount();
        if (position >= 0) {
            mSelectedItem = mAdapter.getItem(position);
            // An episode marked as soon returns here, before any broadcast or row redraw.
            if (mSelectedItem.describeContents() == IBase.TYPE_EPISODE &&
                    ((Episode)mSelectedItem).isSoon()) {
                return;
            }

            Intent intent = new Intent(ACTION_NAVIGATE_TO);
            intent.putExtra("id", getId());

            // For a channel the index is looked up by id in mOriginalItems, because receivers read
            // it against their own full list when no "items" extra is sent; if no id matches,
            // "selected" is absent and receivers fall back to 0.
            if (mSelectedItem.describeContents() == IBase.TYPE_CHANNEL) {
                for (int i = 0; i < mOriginalItems.size(); i++) {
                    if (TextUtils.equals(mOriginalItems.get(i).getId(), mSelectedItem.getId())) {
                        intent.putExtra("selected", i);
                        break;
                    }
                }
            } else {
                // Other types send a copy of the currently shown, possibly filtered, rows, so the
                // adapter position indexes that list directly.
                intent.putExtra("items", new ParcelableCollection(mAdapter.getItems()));
                intent.putExtra("selected", position);
            }
            sendLocalBroadcast(intent);
            // Redraws the rows so the selection indicator moves to the clicked item.
            mAdapter.notifyDataSetChanged();
        }
    }

    private void updateViewWithFilter(IContent category) {
        if (mAdapter == null)
            return;
        mProgress.setVisibility(View.GONE);
        // A selected movie hides the header.
        if (mSelectedItem != null && mSelectedItem.describeContents() == IBase.TYPE_MOVIE) {
            mHeader.setVisibility(View.GONE);
        }

        if (mEvents != null)
            mAdapter.setPageEvents(mEvents);

        // Reapplies the current search text so the adapter receives the new items through
        // publishResults.
        mFilter.filter(mSearch.getText());
    }

    private void updateView() {
        if (mAdapter == null)
            return;
        mHeader.setVisibility(View.GONE);
        mProgress.setVisibility(View.GONE);
        // Shows the whole unfiltered list, including types filterItems would drop, and ignores the
        // search text.
        mAdapter.setItems(mOriginalItems);
        // A plain adapter is used when every item is loaded or there is no collection id; e.g.
        // total 40 with 20 loaded and an id set uses the paging wrapper.
        if ((mOriginalItems != null && mCollectionTotalCount <= mOriginalItems.size())
                || mCollectionId == null) {
            mList.setAdapter(mAdapter);
        } else {
            // Loads further collection pages as the list is scrolled
            IncrementalLoadingSimpleAdapterWrapper<IContent> adapterWrapper = new IncrementalLoadingSimpleAdapterWrapper<IContent>(
                    getActivity(), mAdapter, getLoaderManager(), 17, getCollectionLoaderArgs());
            mList.setAdapter(adapterWrapper);
        }
        // No filter pass runs on this path, so the selection is applied directly.
        updateSelection();
    }

    /**
     * The paging loader receives the collection id under "id".
     */
    private Bundle getCollectionLoaderArgs() {
        Bundle args = new Bundle();
        args.putString("id", mCollectionId);
        return args;
    }

    /**
     * The search string arrives already lowercased; a match is a name substring or, for a channel,
     * a substring of the title of the event looked up by its EPG id, e.g. "news" matches a channel
     * whose current event is "Evening News".
     */
    private boolean isMatch(String search, IContent content) {
        if (content.getName().toLowerCase().contains(search))
            return true;
        if (mEvents != null) {
            if (content.describeContents() == IBase.TYPE_CHANNEL) {
                Channel ch = (Channel) content;
                Event ev = mEvents.get(ch.getEpgId());
                if (ev != null && ev.getTitle().toLowerCase().contains(search))
                    return true;
            }
        }
        return false;
    }

    private class NavigationFilter extends Filter {
        private final List<IContent> items;

        public NavigationFilter(List<IContent> items) {
            this.items = items;
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // Returning null makes publishResults leave the adapter unchanged.
            if (mOriginalItems == null || mAdapter == null)
                return null;
            ArrayList<IContent> matches = new ArrayList<>();
            // An empty search returns every item of this filter's list.
            if (TextUtils.isEmpty(constraint)) {
                matches.addAll(items);
            } else {
                final String search = constraint.toString().toLowerCase();
                for (IContent content : items) {
                    if (isMatch(search, content))
                        matches.add(content);
                }
            }
            FilterResults results = new FilterResults();
            // Android's Filter runs performFiltering on a worker thread and publishResults on the
            // UI thread, so the adapter is only changed in publishResults.
            results.values = new MyFilterResult(matches);
            results.count = matches.size();
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults mResults) {
            if (mResults != null && mResults.values != null) {
                final MyFilterResult res = (MyFilterResult) mResults.values;
                mAdapter.setItems(res.items);
                // The flag is cleared only when the selection was found, so later results keep
                // trying until the selected item is in the list.
                if (mNeedUpdateSelection && res.items.size() > 0) {
                    mNeedUpdateSelection = !updateSelection();
                }
            }
        }

    }

    /**
     * Returns true after scrolling to the first row whose id matches, adding the header count to
     * the index; returns false when nothing is selected or the item is not in the current rows.
     */
    boolean updateSelection() {
        if (mSelectedItem != null) {
            int count = mAdapter.getCount();
            for (int i = 0; i < count; i++) {
                if (TextUtils.equals(mAdapter.getItem(i).getId(), mSelectedItem.getId())) {
                    mList.setSelection(i + mList.getHeaderViewsCount());
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Row tag holding the base adapter's own tag plus this list's selection indicator view.
     */
    private static class NavigationTag {
        Object wrappedTag;
        View selectionIndicator;

    }

    /**
     * Content adapter for the navigation list that marks the selected item.
     */
    private class NavigationContentAdapter extends ContentAdapter {


        public NavigationContentAdapter(LayoutInflater inflater,
                                               CurrentEventsHelper events,
                                               List<IContent> items,
                                               long timestampDiff) {
            super(inflater, events, items, timestampDiff);
        }

        @Override
        protected void fillData(Object tag, int position) {
            // Tags come from createTag below, so the cast holds for every row.
            final NavigationTag navigationTag = (NavigationTag) tag;
            boolean selected = mSelectedItem != null && TextUtils.equals(mSelectedItem.getId(), getItem(position).getId());
            navigationTag.selectionIndicator.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
            // The base adapter receives its own tag, so its row filling is unaffected by the
            // wrapper.
            super.fillData(navigationTag.wrappedTag, position);
        }

        /**
         * Returns a new list with the current rows, so the collection sent in the click broadcast
         * is not changed by later setItems calls.
         */
        public List<IContent> getItems() {
            List<IContent> res = new ArrayList<IContent>();
            res.addAll(mItems);
            return res;
        }

        @Override
        public int getLayoutRes(int position) {
            // View type 0 uses the channel row layout; every other type uses the video row layout.
            if (getItemViewType(position) == 0)
                return R.layout.item_navigation_channel;
            return R.layout.item_navigation_video;
        }

        @Override
        protected NavigationTag createTag(View view, int type) {
            NavigationTag result = new NavigationTag();
            result.wrappedTag = super.createTag(view, type);
            // Both row layouts need a view with id selection_indicator for fillData to work.
            result.selectionIndicator = view.findViewById(R.id.selection_indicator);
            return result;
        }
    }

    @Override
    public void onMediaPlayerStateChanged(final int prevState, final int newState) {
        // Views may only be changed on the UI thread, so the header update is posted there.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // State 4 hides the header; any other state shows it again.
                if (newState == 4) {
                    mHeader.setVisibility(View.GONE);
                } else {
                    mHeader.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // Added here and removed in onStop, so the listener is registered only while the fragment
        // is visible.
        mActivity.addMediaPlayerListener(mStatesListener);
    }

    @Override
    public void onStop() {
        super.onStop();
        mActivity.removeMediaPlayerListener(mStatesListener);
    }
}
