/*
 * Shows one plan group's payment options and the content its plans include, and lets the user
 * subscribe or unsubscribe. Arguments give a ready PlansGroup, a group id or a plan id. Without a
 * group, the PLANS loader fetches plans and picks the matching group; after that, PLAN_CONTENT
 * loads the channels, videos and series of the group's primary plan. The SUBSCRIPTIONS loader runs
 * on each resume and after every subscribe, unsubscribe or status result. Every result ends in
 * tryShowData, which builds the list only when the view, items, subscriptions and group are all
 * present.
 */
package com.talnemex.tv5.cattani.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.RecyclerView;

import com.talnemex.baselib.parcelables.ParcelableCollection;
import com.talnemex.libcommonutils.Analytics;
import com.talnemex.tv5.adapters.CategoryRecyclerAdapter;
import com.talnemex.tv5.adapters.TitleHeaderAdapter;
import com.talnemex.tv5.cattani.R;
import com.talnemex.tv5.cattani.actions.Loaders;
import com.talnemex.tv5.cattani.auth.UserAuthProvider;
import com.talnemex.tv5.cattani.data.BannerAction;
import com.talnemex.tv5.cattani.data.BaseDataImages;
import com.talnemex.tv5.cattani.data.IContent;
import com.talnemex.tv5.cattani.data.Meta;
import com.talnemex.tv5.cattani.data.Plan;
import com.talnemex.tv5.cattani.data.PlansGroup;
import com.talnemex.tv5.cattani.data.Subscription;
import com.talnemex.tv5.cattani.utils.AnalyticsUtils;
import com.talnemex.tv5.cattani.utils.PlanDetailsHeaderAdapter;
import com.talnemex.tv5.cattani.utils.PlanItemsAdapter;
import com.talnemex.tv5.cattani.utils.PlanTypesAdapter;
import com.talnemex.tv5.cattani.utils.SubscriptionStatusChecker;
import com.talnemex.tv5.fragment.BasePageFragment;
import com.talnemex.utils.LogTv;
import com.talnemex.utils.TvLocalBroadcastManager;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Serves both as the subscription callback of PlanTypesAdapter and as the request-subscribe
 * callback that subscribe passes to Plan.onCostClick.
 */
public class FragmentPlanDetails extends BasePageFragment implements PlanTypesAdapter.SubscriptionCallback, Plan.RequestSubscribeCallback {
    private static final String KEY_ITEMS = "items";
    private static final String KEY_ITEM_ID = "id";
    private static final String KEY_ITEM_GROUP_ID = "group_id";
    private static final String KEY_ITEM = "item";
    private static final String KEY_PURCHASE = "purchase";
    private static final String KEY_ITEM_VIDEOS = "videos";
    private static final String KEY_ITEM_CHANNELS = "channels";
    private static final String KEY_ITEM_SERIES = "series";
    private static final String KEY_ITEM_PLANS = "items";
    private static final String KEY_META = "meta";
    private static final String KEY_HTTP_STATUS_CODE = "http_status_code";
    private static final String KEY_PAYMENT_REQUIRED = "payment_required";
    private static final String KEY_REDIRECT_URL = "redirect_url";

    private RecyclerView mList;
    /**
     * Plan id from the arguments, read only when no group id was given; it is used to find the
     * group that contains this plan.
     */
    private String mId;
    private String mGroupId;
    private PlansGroup mPlansGroup;
    /**
     * Null means content is not loaded yet and blocks tryShowData; an empty list means it loaded
     * with nothing and only hides the content section.
     */
    private ArrayList<BaseDataImages> mItems;
    /**
     * Stays null until the first SUBSCRIPTIONS result; each new result is compared with it to skip
     * redundant rebuilds.
     */
    private ArrayList<Subscription> mSubscriptions;
    /**
     * Set by onStartLoading and cleared by onStopLoading; while true, subscribe and unsubscribe
     * taps are ignored.
     */
    private boolean mLoading = false;
    private SubscriptionStatusChecker mSubscriptionStatusChecker;

    protected int getLayoutRes() {
        return isTablet() ?
                R.layout.fragment_plan_details_tablet :
                R.layout.fragment_plan_details;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Plans must come first: with a group from the arguments, loadPlansIfNeeded does nothing
        // and items load at once; otherwise loadItemsIfNeeded does nothing here and runs later
        // from the PLANS result.
        loadPlansIfNeeded();
        loadItemsIfNeeded();
    }

    private void loadItemsIfNeeded() {
        // Items restored from saved state are not reloaded; the loader receives the primary plan's
        // id under the "id" key.
        if (mPlansGroup != null && mItems == null) {
            final Bundle args = new Bundle();
            args.putString(KEY_ITEM_ID, mPlansGroup.getPrimaryPlan().getId());
            onStartLoading();
            getLoaderManager().restartLoader(Loaders.PLAN_CONTENT, args, this).forceLoad();
        }
    }

    private void loadPlansIfNeeded() {
        // With a plan id, the loader gets null args, so the id only serves to choose a group from
        // the result; a group id is passed to the loader in the bundle.
        if (mPlansGroup == null && ((mId != null) || (mGroupId != null))) {
            onStartLoading();
            if (mId != null) {
                getLoaderManager().restartLoader(Loaders.PLANS, null, this).forceLoad();
            } else if (mGroupId != null) {
                final Bundle bundle = new Bundle();
                bundle.putString(KEY_ITEM_GROUP_ID, mGroupId);
                getLoaderManager().restartLoader(Loaders.PLANS, bundle, this).forceLoad();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUseActionbarOverlay = false;
        mTitle = getString(R.string.subscription);
        mSubscriptionStatusChecker = new SubscriptionStatusChecker(this);
        final Bundle arguments = getArguments();
        if (arguments != null) {
            // The purchase item, which may be absent, goes to the status checker that tracks
            // subscription state after a subscribe.
            mSubscriptionStatusChecker.setItem((IContent) arguments.getParcelable(KEY_PURCHASE));
            mPlansGroup = arguments.getParcelable(KEY_ITEM);
            // A group id takes precedence over a plan id, so both are never set; with neither set,
            // nothing is ever loaded.
            if (mPlansGroup == null) {
                mGroupId = arguments.getString(KEY_ITEM_GROUP_ID);
                if (TextUtils.isEmpty(mGroupId)) {
                    mId = arguments.getString(KEY_ITEM_ID);
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(getLayoutRes(), container, false);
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
        // Reports the screen view under the first plan's name and is skipped when that name is
        // empty.
        if (mPlansGroup != null && !mPlansGroup.getPlans().isEmpty()) {
            final String name = mPlansGroup.getPlans().get(0).getName();
            if (!TextUtils.isEmpty(name)) {
                Analytics.sendView(String.format("subscription/%s", name));
            }
        }
        // The first resume requests subscriptions at once; later resumes wait 1000 ms before
        // refreshing them.
        if (mSubscriptions == null) {
            requestSubscriptions();
        } else {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    requestSubscriptions();
                }
            }, 1000);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Content items are saved so that onViewCreated can restore them and loadItemsIfNeeded
        // skips the reload.
        outState.putParcelable(KEY_ITEMS, new ParcelableCollection(mItems));
        mSubscriptionStatusChecker.saveState(outState);
    }

    @Override
    public void onStartLoading() {
        mLoading = true;
        super.onStartLoading();
    }

    @Override
    public void onStopLoading() {
        mLoading = false;
        super.onStopLoading();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (savedInstanceState != null) {
            mItems = ParcelableCollection.getParcelableArrayList(savedInstanceState, KEY_ITEMS);
            mSubscriptionStatusChecker.restoreState(savedInstanceState);
        }
        // Clears the tap guard for the new view; tryShowData sets it again only when a pending
        // load finishes.
        mLoading = false;
        mList = (RecyclerView) view.findViewById(R.id.list);
        // If every part is already known, for example a group from the arguments plus restored
        // items and subscriptions, the list appears immediately.
        tryShowData();
        if (mPlansGroup != null && !mPlansGroup.getPlans().isEmpty()) {
            final String name = mPlansGroup.getPlans().get(0).getName();
            if (!TextUtils.isEmpty(name)) {
                Analytics.sendAction("subscription", "open", name, 0L);
            }
        }
    }

    /**
     * Hands the URL to listeners of the "banner_action" local broadcast, wrapped as a url-type
     * BannerAction.
     */
    private void openUrl(final String url) {
        final Intent intent = new Intent("banner_action");
        intent.putExtra("action", BannerAction.newInstance("", "url", url));
        TvLocalBroadcastManager.getInstance().sendBroadcast(intent);
    }

    private void requestSubscriptions() {
        getLoaderManager().restartLoader(Loaders.SUBSCRIPTIONS, null, this).forceLoad();
    }

    @Override
    public void subscribe(final Plan plan) {
        // The plan click goes through authorization first; the analytics event and
        // Plan.onCostClick run only after authorizeIfNeededAndRun runs the Runnable.
        if (!mLoading) {
            UserAuthProvider.getInstance().authorizeIfNeededAndRun(new Runnable() {
                @Override
                public void run() {
                    AnalyticsUtils.sendBuySubscriptionClick(plan, "variant");
                    Plan.onCostClick(FragmentPlanDetails.this, plan, FragmentPlanDetails.this);
                }
            });
        }
    }

    @Override
    public void unsubscribe(final Subscription item) {
        // Asks for confirmation; on "yes" the request starts only when a plan in this group
        // matches the subscription, otherwise the dialog just closes.
        if (!mLoading) {
            new AlertDialog.Builder(getContext()).setCancelable(true)
                    .setMessage(R.string.unsubscribe_question)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            final Plan plan = Plan.findPlanBySubscription(mPlansGroup.getPlans(), item);
                            if (plan != null) {
                                plan.sendCloseAnalyticEvent(plan, getContext());
                                onStartLoading();
                                final Bundle args = new Bundle();
                                // The UNSUBSCRIBE loader receives the subscription's id, not the
                                // plan's id.
                                args.putString(KEY_ITEM_ID, item.getId());
                                getLoaderManager().restartLoader(Loaders.UNSUBSCRIBE, args, FragmentPlanDetails.this).forceLoad();
                            }
                        }
                    })
                    .setNegativeButton(R.string.no, null).create().show();
        }
    }

    @Override
    public void onLoadFinished(final Loader<Bundle> loader, final Bundle result) {
        // A null result skips every branch, but the base class's onLoadFinished is still called.
        if (result != null) {
            if (loader.getId() == Loaders.PLAN_CONTENT) {
                // Lists are joined in the order channels, videos, series, and missing keys are
                // skipped; for example 2 channels, no videos and 3 series give 5 items.
                final ArrayList channels = result.getParcelableArrayList(KEY_ITEM_CHANNELS);
                final ArrayList videos = result.getParcelableArrayList(KEY_ITEM_VIDEOS);
                final ArrayList series = result.getParcelableArrayList(KEY_ITEM_SERIES);
                mItems = new ArrayList<>();
                if (channels != null) {
                    mItems.addAll(channels);
                }
                if (videos != null) {
                    mItems.addAll(videos);
                }
                if (series != null) {
                    mItems.addAll(series);
                }
                tryShowDataOnUiThread();
            } else if (loader.getId() == Loaders.SUBSCRIPTIONS) {
                final ArrayList<Subscription> subscriptions = result.getParcelableArrayList(KEY_ITEM_PLANS);
                LogTv.d(this, "FragmentPlanDetails: received subscriptions:");
                // Rebuilds only when the list differs by List.equals; a null result replaces the
                // field but triggers no rebuild.
                if (mSubscriptions == null || !mSubscriptions.equals(subscriptions)) {
                    mSubscriptions = subscriptions;
                    if (mSubscriptions != null) {
                        for (Subscription s : mSubscriptions) {
                            LogTv.d(this, "Subscription ", s);
                        }
                        tryShowDataOnUiThread();
                    }
                }
            } else if (loader.getId() == Loaders.GET_SUBSCRIPTIONS_BY_ID) {
                final Subscription subscription = result.getParcelable(KEY_ITEM);
                final Meta meta = result.getParcelable(KEY_META);
                final String message = meta != null ? meta.getUserMessage() : null;
                // The status checker decides whether to poll the status again; when it does not,
                // subscriptions are refreshed so the plan rows show the new state.
                if (!mSubscriptionStatusChecker.repeatStatusRequestIfNeeded(message, subscription,
                        Plan.findPlanBySubscription(mPlansGroup.getPlans(), subscription))) {
                    requestSubscriptions();
                }
            } else if (loader.getId() == Loaders.UNSUBSCRIBE) {
                final Subscription subscription = result.getParcelable(KEY_ITEM);
                // The analytics event needs both HTTP 200 and a returned subscription, but
                // subscriptions are reloaded after any unsubscribe result.
                if (result.getInt(KEY_HTTP_STATUS_CODE) == HttpURLConnection.HTTP_OK &&
                        subscription != null) {
                    AnalyticsUtils.sendUnsubscribeDialogOpened(
                            Plan.findPlanBySubscription(mPlansGroup.getPlans(), subscription));
                }
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        requestSubscriptions();
                    }
                });
            } else if (loader.getId() == Loaders.SUBSCRIBE) {
                final boolean paymentRequired = result.getBoolean(KEY_PAYMENT_REQUIRED);
                // A payment-required result only opens the redirect URL, if one is given; no
                // status check or refresh follows in that case.
                if (paymentRequired) {
                    final String url = result.getString(KEY_REDIRECT_URL);
                    if (!TextUtils.isEmpty(url)) {
                        openUrl(url);
                    }
                } else {
                    final Subscription subscription = result.getParcelable(KEY_ITEM);
                    final Meta meta = result.getParcelable(KEY_META);
                    final String message = meta != null ? meta.getUserMessage() : null;
                    // A refresh follows only when the checker did not start a status request and a
                    // subscription came back.
                    if (!mSubscriptionStatusChecker.requestSubscriptionStatus(
                            Plan.findPlanBySubscription(mPlansGroup.getPlans(), subscription),
                            subscription, message) && subscription != null) {
                        requestSubscriptions();
                    }
                }
            } else if (loader.getId() == Loaders.PLANS) {
                final ArrayList<Plan> plans = result.getParcelableArrayList(KEY_ITEM_PLANS);
                // mSubscriptions may still be null here if the plans arrive before the first
                // SUBSCRIPTIONS result.
                final ArrayList<PlansGroup> groups = PlansGroup.groupPlans(plans, mSubscriptions);
                // Pick the group with the requested group id or the one containing the requested plan
                for (PlansGroup g : groups) {
                    if (mGroupId != null && mGroupId.equals(g.getGroupId())) {
                        mPlansGroup = g;
                        break;
                    } else if (mId != null) {
                        for (Plan plan : g.getPlans()) {
                            if (TextUtils.equals(mId, plan.getId())) {
                                mPlansGroup = g;
                                break;
                            }
                        }
                    }
                }
                // If no group matched, mPlansGroup stays null, item loading never starts and
                // onStopLoading is never reached through tryShowData.
                tryShowDataOnUiThread();
                // Posted rather than called directly, so the content load starts only after this
                // callback has returned.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mPlansGroup != null) {
                            loadItemsIfNeeded();
                        }
                    }
                });
            }
        }
        super.onLoadFinished(loader, result);
    }

    /**
     * Defers tryShowData through mHandler; every loader branch uses this rather than calling
     * tryShowData directly.
     */
    private void tryShowDataOnUiThread() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                tryShowData();
            }
        });
    }
    private void tryShowData() {
        if (isViewCreated() && mItems != null && mSubscriptions != null && mPlansGroup != null) {
            // Ends the loading state only when all four pieces are present, which also re-enables
            // subscribe and unsubscribe taps.
            onStopLoading();
            final ArrayList<CategoryRecyclerAdapter.Category> categories = new ArrayList<>();
            if (!mPlansGroup.getPlans().isEmpty()) {
                // Maps plan id to subscription; if two subscriptions share a plan id, the later
                // one in the list wins.
                final HashMap<String, Subscription> planSubscriptions = new HashMap<>();
                for (Subscription s : mSubscriptions) {
                    planSubscriptions.put(s.getPlanId(), s);
                }
                // A plan with a pending or active subscription is shown alone
                ArrayList<Plan> plans = null;
                for (Plan p : mPlansGroup.getPlans()) {
                    final Subscription subscription = planSubscriptions.get(p.getId());
                    if (subscription != null && subscription.isStatePendingOrActive()) {
                        plans = new ArrayList<>();
                        plans.add(p);
                        break;
                    }
                }
                // With no pending or active subscription in the group, every plan is offered.
                if (plans == null) {
                    plans = mPlansGroup.getPlans();
                }
                final PlanTypesAdapter plansAdapter = new PlanTypesAdapter(plans, planSubscriptions, this);
                final TitleHeaderAdapter plansHeaderAdapter = new TitleHeaderAdapter(
                        plansAdapter, R.layout.item_plan_header, getString(R.string.payment_options));
                categories.add(new CategoryRecyclerAdapter.Category(plansHeaderAdapter));
            }

            // An empty content list drops only the content section; the plan header and payment
            // options still show.
            if (!mItems.isEmpty()) {
                final PlanItemsAdapter itemsAdapter = new PlanItemsAdapter(mItems);
                final TitleHeaderAdapter itemsHeaderAdapter = new TitleHeaderAdapter(
                        itemsAdapter, R.layout.item_plan_header, getString(R.string.subscription_content));
                categories.add(new CategoryRecyclerAdapter.Category(itemsHeaderAdapter));
            }

            final CategoryRecyclerAdapter adapter = new CategoryRecyclerAdapter(categories);
            // The outer header shows the primary plan and the group's subscription above both
            // sections.
            final PlanDetailsHeaderAdapter headerAdapter = new PlanDetailsHeaderAdapter(adapter,
                    mPlansGroup.getPrimaryPlan(), mPlansGroup.getSubscription());
            mList.setAdapter(headerAdapter);
        }
    }
}
