/*
 * Shows subscription plans in two headed sections, with the user's current subscriptions above the
 * available ones. Plans and subscriptions come from two separate loaders. Each result is stored,
 * and rendering waits until both lists and the view exist, then groups plans with their matching
 * subscriptions. A cost click starts the purchase through Plan. The SUBSCRIBE and
 * GET_SUBSCRIPTIONS_BY_ID results either open a payment URL through a local broadcast or go to a
 * SubscriptionStatusChecker, whose answer decides whether subscriptions are reloaded. Both lists
 * and the checker's state survive recreation through the saved-instance bundle.
 */
package com.talnemex.tv5.cattani.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.loader.content.Loader;
import androidx.recyclerview.widget.RecyclerView;

import com.talnemex.tv5.adapters.CategoryRecyclerAdapter;
import com.talnemex.tv5.adapters.TitleHeaderAdapter;
import com.talnemex.tv5.cattani.R;
import com.talnemex.tv5.cattani.actions.Loaders;
import com.talnemex.tv5.cattani.data.BannerAction;
import com.talnemex.tv5.cattani.data.IContent;
import com.talnemex.tv5.cattani.data.Meta;
import com.talnemex.tv5.cattani.data.Plan;
import com.talnemex.tv5.cattani.data.PlansGroup;
import com.talnemex.tv5.cattani.data.Subscription;
import com.talnemex.tv5.cattani.utils.AnalyticsUtils;
import com.talnemex.tv5.cattani.utils.PlanAdapter;
import com.talnemex.tv5.cattani.utils.SubscriptionStatusChecker;
import com.talnemex.tv5.fragment.BasePageFragment;
import com.talnemex.utils.TvLocalBroadcastManager;

import java.util.ArrayList;

public class FragmentSubscriptions extends BasePageFragment implements PlanAdapter.OnCostClickListener, Plan.RequestSubscribeCallback {

    private static final String KEY_SUBSCRIPTIONS = "key_subscriptions";
    private static final String KEY_PLANS = "key_plans";

    private View mLoading;
    private RecyclerView mList;

    /**
     * A null list means not loaded yet; loadItemsIfNeeded and tryShowData both test for null.
     */
    private ArrayList<Subscription> mSubscriptions;
    private ArrayList<Plan> mPlans;
    private SubscriptionStatusChecker mSubscriptionStatusChecker;

    /**
     * The first parameter holds groups without a subscription and the second holds those with one;
     * the subscribed section is added first, so it is shown on top.
     */
    private CategoryRecyclerAdapter<CategoryRecyclerAdapter.Category> createAdapter(
            ArrayList<PlansGroup> group,
            ArrayList<PlansGroup> groupSubscribed) {

        final ArrayList<CategoryRecyclerAdapter.Category> categories = new ArrayList<>();

        final TitleHeaderAdapter adapterSubscribed = new TitleHeaderAdapter(
                new PlanAdapter(groupSubscribed, this),
                R.layout.item_plan_header,
                getString(R.string.my_subscriptions));

        categories.add(new CategoryRecyclerAdapter.Category(adapterSubscribed));

        final TitleHeaderAdapter adapter = new TitleHeaderAdapter(
                new PlanAdapter(group, this),
                R.layout.item_plan_header,
                getString(R.string.available_subsctiptions));

        categories.add(new CategoryRecyclerAdapter.Category(adapter));

        return new CategoryRecyclerAdapter<>(categories);
    }

    private void openURL(String url) {
        // Payment pages are opened through the same local broadcast used for banner actions,
        // wrapping the URL in a url-type BannerAction.
        Intent actionIntent = new Intent("banner_action");

        // create fake action for browser
        actionIntent.putExtra("action", BannerAction.newInstance("", "url", url));

        TvLocalBroadcastManager.getInstance().sendBroadcast(actionIntent);
    }

    private void requestSubscriptions() {
        onStartLoading();
        getLoaderManager().restartLoader(Loaders.SUBSCRIPTIONS, null, this).forceLoad();
    }

    private void showLoading(boolean isShow) {
        // The views are null before onViewCreated, so this does nothing until then.
        if (isViewCreated()) {
            mLoading.setVisibility(isShow ? View.VISIBLE : View.GONE);
            mList.setVisibility(isShow ? View.GONE : View.VISIBLE);
        }
    }

    private void tryShowData() {
        // Does nothing until both lists and the view exist, so whichever loader finishes second
        // triggers the render; a later reload of either list rebuilds the whole adapter.
        if (mSubscriptions != null && mPlans != null && isViewCreated()) {
            onStopLoading();
            ArrayList<PlansGroup> allPlans = PlansGroup.groupPlans(mPlans, mSubscriptions);
            ArrayList<PlansGroup> subscribedPlans = new ArrayList<>();
            ArrayList<PlansGroup> notSubscribedPlans = new ArrayList<>();

            for (PlansGroup group : allPlans) {
                if (group.getSubscription() != null) {
                    subscribedPlans.add(group);
                } else {
                    notSubscribedPlans.add(group);
                }
            }

            mList.setAdapter(createAdapter(notSubscribedPlans, subscribedPlans));
        }
    }

    private void tryShowDataOnUiThread() {
        // Posting moves rendering out of the loader callback and onto mHandler's thread.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                tryShowData();
            }
        });
    }

    /**
     * Checks whether items are loaded or not. If not - starts loading.
     */
    protected void loadItemsIfNeeded() {
        // Only missing lists are requested, so when both were restored from saved state no loader
        // starts here.
        if (mPlans == null) {
            onStartLoading();
            getLoaderManager().restartLoader(Loaders.PLANS, null, this).forceLoad();
        }
        if (mSubscriptions == null) {
            requestSubscriptions();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCostClick(PlansGroup plansGroup) {
        final Plan primaryPlan = plansGroup.getPrimaryPlan();
        AnalyticsUtils.sendBuySubscriptionClick(primaryPlan);
        Plan.onCostClick(this, primaryPlan, this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here so it exists before onViewCreated restores its state and before any loader
        // result reaches it.
        mSubscriptionStatusChecker = new SubscriptionStatusChecker(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_list_recyclerview, container, false);
    }

    @Override
    public void onPause() {
        super.onPause();
        mSubscriptionStatusChecker.onPause();
    }

    @Override
    public void onRequestSubscribe() {
        mSubscriptionStatusChecker.onRequestSubscribe();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Both lists are refetched on every resume, even after a restore, so plans and
        // subscription status are refreshed whenever the screen returns to the foreground.
        getLoaderManager().restartLoader(Loaders.PLANS, null, this).forceLoad();
        getLoaderManager().restartLoader(Loaders.SUBSCRIPTIONS, null, this).forceLoad();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A list that is still null is saved as null and restored as null, which makes
        // loadItemsIfNeeded request it again.
        outState.putParcelableArrayList(KEY_SUBSCRIPTIONS, mSubscriptions);
        outState.putParcelableArrayList(KEY_PLANS, mPlans);
        mSubscriptionStatusChecker.saveState(outState);
    }

    @Override
    public void onStartLoading() {
        showLoading(true);
    }

    @Override
    public void onStopLoading() {
        showLoading(false);
    }

    @Override
    public IContent getPayableItem() {
        return null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mList = (RecyclerView) view.findViewById(R.id.list);
        mLoading = view.findViewById(R.id.loading);

        // State is restored before loadItemsIfNeeded, so restored lists are not loaded again, and
        // tryShowData can render them at once because the view now exists.
        if (savedInstanceState != null) {
            mSubscriptions = savedInstanceState.getParcelableArrayList(KEY_SUBSCRIPTIONS);
            mPlans = savedInstanceState.getParcelableArrayList(KEY_PLANS);
            mSubscriptionStatusChecker.restoreState(savedInstanceState);
        }


        loadItemsIfNeeded();
        tryShowData(); //After loaded from state view is created
    }

    @Override
    public void onLoadFinished(Loader<Bundle> loader, Bundle data) {

        // A result with null data is ignored for every loader id and only passed on to the base
        // class.
        if (loader.getId() == Loaders.SUBSCRIPTIONS && data != null) {
            mSubscriptions = data.getParcelableArrayList("items");
            onStopLoading();
            tryShowDataOnUiThread();
        } else if (loader.getId() == Loaders.GET_SUBSCRIPTIONS_BY_ID && data != null) {
            final Subscription subscription = data.getParcelable("item");
            final Meta meta = data.getParcelable("meta");
            final String message = meta != null ? meta.getUserMessage() : null;
            // When the checker does not repeat the status request, the subscription list is
            // reloaded.
            if (!mSubscriptionStatusChecker.repeatStatusRequestIfNeeded(message, subscription, Plan.findPlanBySubscription(mPlans, subscription))) {
                requestSubscriptions();
            }
        } else if (loader.getId() == Loaders.PLANS && data != null) {
            // The plans result does not hide the loading view itself; tryShowData does that once
            // both lists are present.
            mPlans = data.getParcelableArrayList("items");
            tryShowDataOnUiThread();
        } else if (loader.getId() == Loaders.SUBSCRIBE && data != null) {
            // A payment-required response opens the redirect URL; an empty URL leaves the screen
            // unchanged.
            if (data.getBoolean("payment_required")) {
                final String url = data.getString("redirect_url");
                if (!TextUtils.isEmpty(url)) {
                    openURL(url);
                }
            } else {
                final Subscription subscription = data.getParcelable("item");
                final Meta meta = data.getParcelable("meta");
                final String message = meta != null ? meta.getUserMessage() : null;
                // If the checker returns false and the subscription is non-null, the subscription
                // list is reloaded; a true result skips the reload here.
                boolean isNeedReLoadChannels = !mSubscriptionStatusChecker.requestSubscriptionStatus(
                        Plan.findPlanBySubscription(mPlans, subscription),
                        subscription,
                        message);
                if (subscription != null && isNeedReLoadChannels) {
                    requestSubscriptions();
                }
            }
        }

        super.onLoadFinished(loader, data);
    }

}
