/*
 * Shows the user's saved cards in a list and deletes one after a yes/no confirmation. Cards come
 * from the arguments, from saved state, or from the Loaders.CARDS loader, and onLoadFinished
 * handles both that list result and the result of the Loaders.CARD_DELETE loader. tryShowData
 * shows the list only once both the cards and the view exist, so the data appears after whichever
 * of onViewCreated or the load finishes last. The adapter is cleared in onDestroyView so that a
 * recreated view gets a new one.
 */
package com.talnemex.tv5.cattani.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.loader.content.Loader;

import com.talnemex.tv5.cattani.R;
import com.talnemex.tv5.cattani.actions.Loaders;
import com.talnemex.tv5.cattani.data.Card;
import com.talnemex.tv5.cattani.utils.CardsAdapter;
import com.talnemex.tv5.fragment.BasePageFragment;

import java.util.ArrayList;

public class FragmentManageCards extends BasePageFragment implements AdapterView.OnItemClickListener, CardsAdapter.OnRemoveCardClickListener {
    private static final String KEY_CARDS = "key_cards";

    private AbsListView mList;
    private CardsAdapter mAdapter;
    private ArrayList<Card> mCards;
    private LayoutInflater mInflater;
    private View mEmptyView;
    private View mLoading;
    private Card mCardToDelete;

    public static FragmentManageCards newInstance(ArrayList<Card> card){
        FragmentManageCards fragment = new FragmentManageCards();

        // A null or empty list sets no arguments, so onCreate leaves mCards null and onViewCreated
        // starts a load.
        if(card != null && !card.isEmpty()) {
            Bundle args = new Bundle();
            args.putParcelableArrayList(KEY_CARDS, card);
            fragment.setArguments(args);
        }

        return fragment;
    }

    private void showLoading(boolean isShown){
        mLoading.setVisibility(isShown ? View.VISIBLE : View.GONE);
        mList.setVisibility(isShown ? View.GONE : View.VISIBLE);
        mEmptyView.setVisibility(isShown ? View.GONE : View.VISIBLE);
    }

    private void tryShowData(){
        // Both conditions are needed because it is called from onViewCreated and from
        // onLoadFinished, and either may come first.
        if(mCards != null && isViewCreated()) {
            showLoading(false);
            // The first call for a view creates and attaches the adapter; later calls only ask it
            // to redraw.
            if (mAdapter == null) {
                mAdapter = new CardsAdapter(mInflater, mCards, this);
                mList.setAdapter(mAdapter);
            } else {
                mAdapter.notifyDataSetChanged();
            }

        }
    }

    protected void loadItems() {
        if(mCards == null) {
            // Runs only while no cards are known; restartLoader replaces any earlier loader with
            // this id and forceLoad starts the fetch at once.
            getLoaderManager().restartLoader(Loaders.CARDS, null, this).forceLoad();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mTitle = getString(R.string.cards_management);

        Bundle args = getArguments();
        if(args != null){
            mCards = args.getParcelableArrayList(KEY_CARDS);
        }

        // Saved state wins over the arguments; onSaveInstanceState writes the key only when cards
        // exist, so a missing key leaves mCards null and triggers a reload.
        if(savedInstanceState != null){
            mCards = savedInstanceState.getParcelableArrayList(KEY_CARDS);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mInflater = inflater;
        return inflater.inflate(R.layout.item_list, container, false);
    }

    @Override
    public void onDestroyView() {
        // Dropping the adapter makes tryShowData build a fresh one for the next list view rather
        // than redraw one bound to the destroyed view.
        mAdapter = null;
        super.onDestroyView();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Clicks before the adapter exists are ignored, and positions for which no intent is
        // created send nothing.
        if(mAdapter == null) return;
        Intent intent = mAdapter.createClickIntent(position);
        if(intent != null) sendLocalBroadcast(intent);
    }

    @Override
    public void onRemoveCardClick(final Card item) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.remove_card_question)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onStartLoading();
                        Bundle args = new Bundle();
                        // Only one pending deletion is remembered; confirming another before the
                        // first finishes replaces it, and onLoadFinished removes whichever card is
                        // stored here.
                        mCardToDelete = item;
                        args.putString("card_id", item.getId());
                        getLoaderManager().restartLoader(Loaders.CARD_DELETE, args, FragmentManageCards.this)
                                .forceLoad();
                    }
                })
                .setNegativeButton(R.string.no, null)
                .show();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(mCards != null) outState.putParcelableArrayList(KEY_CARDS, mCards);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mList = (AbsListView) view.findViewById(R.id.list);
        // The list's top padding is zeroed while the other sides are kept.
        mList.setPadding(mList.getPaddingLeft(), 0, mList.getPaddingRight(), mList.getPaddingBottom());

        final ViewParent parent = mList.getParent();
        if (parent instanceof ViewGroup) {
            // The empty message view is added to the list's parent and registered as the list's
            // empty view, so it shows whenever the adapter has no cards.
            mEmptyView = getLayoutInflater(null).inflate(R.layout.fragment_purchases_empty, null);

            TextView message = (TextView) mEmptyView.findViewById(R.id.message);
            message.setText(R.string.cards_empty);
            ((ViewGroup) parent).addView(mEmptyView);
            mList.setEmptyView(mEmptyView);
        }

        mLoading = view.findViewById(R.id.loading);

        mList.setOnItemClickListener(this);

        if(mCards == null){
            showLoading(true);
            loadItems();
        }else{
            tryShowData();
        }

    }

    @Override
    public void onLoadFinished(Loader<Bundle> loader, Bundle data) {
        if(loader.getId() == Loaders.CARDS && data != null){
            mCards = data.getParcelableArrayList("items");
            tryShowData();
        }else if(loader.getId() == Loaders.CARD_DELETE && data != null){
            onStopLoading();
            int statusCode = data.getInt("status");
            // Only status 204 counts as a successful deletion; any other status leaves the local
            // list untouched, and removal relies on Card equality.
            if(statusCode == 204){
               if(mCardToDelete != null) {
                   mCards.remove(mCardToDelete);
                   if(mAdapter != null) mAdapter.notifyDataSetChanged();
               }
            }

        }
        // The base class still receives every result, including the ones handled above.
        super.onLoadFinished(loader, data);
    }
}
