/*
 * Lists the ways to pay for one content item: subscription plan groups that include it and rents
 * that buy it directly. onCreate starts loaders for the plans, for the rents unless they were
 * passed in, and for a payment message. When plans arrive and subscriptions are unknown, a
 * subscriptions load follows so the plans can be grouped with them. tryShowData waits for the
 * view, plans, rents and message, then shows a section for each non-empty kind, or else a dialog
 * with the message that closes the screen.
 */
package com.talnemex.tv5.cattani.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.RecyclerView;

import com.talnemex.libcommonutils.Analytics;
import com.talnemex.tv5.adapters.CategoryRecyclerAdapter;
import com.talnemex.tv5.cattani.ConfigManager;
import com.talnemex.tv5.cattani.R;
import com.talnemex.tv5.cattani.actions.Loaders;
import com.talnemex.tv5.cattani.auth.UserAuthProvider;
import com.talnemex.tv5.cattani.data.Episode;
import com.talnemex.tv5.cattani.data.IContent;
import com.talnemex.tv5.cattani.data.Plan;
import com.talnemex.tv5.cattani.data.PlansGroup;
import com.talnemex.tv5.cattani.data.Rent;
import com.talnemex.tv5.cattani.data.Series;
import com.talnemex.tv5.cattani.data.Subscription;
import com.talnemex.tv5.cattani.dialog.DialogTestPlayer;
import com.talnemex.tv5.cattani.utils.AnalyticsUtils;
import com.talnemex.tv5.cattani.utils.PlanAdapter;
import com.talnemex.tv5.cattani.utils.PlansByContentHeaderAdapter;
import com.talnemex.tv5.cattani.utils.RentAdapter;
import com.talnemex.tv5.data.BaseData;
import com.talnemex.utils.LogErrorSubscriber;

import java.util.ArrayList;
import java.util.List;

public class FragmentPlansByContent extends FragmentPaymentStatusChecker implements PlanAdapter.OnCostClickListener, RentAdapter.OnCostClickListener, Plan.RequestSubscribeCallback {
    private static final String KEY_ITEM = "item";
    private static final String KEY_ITEM_ID = "id";
    private static final String KEY_ITEMS = "items";
    private static final String KEY_RENTS = "rents";
    private static final String KEY_SUBSCRIPTIONS = "subscriptions";
    private static final String KEY_EPISODE = "episode";
    private static final String KEY_PURCHASE_TYPE = "type";
    private static final String KEY_ITEM_PLANS = "item_plans";
    private static final String KEY_MESSAGE = "message";

    private RecyclerView mList;

    private IContent mItem;
    private ArrayList<Plan> mPlans;
    /**
     * May stay null when plans arrive empty; it is passed to PlansGroup.groupPlans as it is.
     */
    private List<Subscription> mSubscriptions;
    private List<Rent> mRents;

    /**
     * Null until the PAYMENT_MESSAGE loader returns, and blocks display until then; it is the
     * header text and the text of the not-available dialog.
     */
    private String mPaymentMessage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUseActionbarOverlay = false;
        final Bundle arguments = getArguments();
        Episode episode = null;
        if (arguments != null) {
            mItem = arguments.getParcelable(KEY_ITEM);
            mRents = arguments.getParcelableArrayList(KEY_RENTS);
            mSubscriptions = arguments.getParcelableArrayList(KEY_SUBSCRIPTIONS);
            episode = arguments.getParcelable(KEY_EPISODE);
            if (mItem != null) {
                mTitle = mItem.getName();
            }
        }
        // Without an item no loader starts, so the list is never filled.
        if (mItem == null) {
            return;
        }
        requestItemData(mItem);
        // Rents passed in the arguments skip this request. A Series sends the episode from the
        // arguments; other content sends its id and describeContents() under the type key, with a
        // different loader id for each case.
        if (mRents == null) {
            final Bundle args = new Bundle();
            int requestPurchases;
            if (mItem instanceof Series) {
                requestPurchases = 80;
                args.putParcelable(KEY_ITEM, episode);
            } else {
                requestPurchases = 45;
                args.putString(KEY_ITEM_ID, mItem.getId());
                args.putInt(KEY_PURCHASE_TYPE, mItem.describeContents());
            }
            getLoaderManager().restartLoader(requestPurchases, args, this).forceLoad();
        }
        // Enables the parent class's handling of purchase and subscription status for the item
        // returned by getPayableItem.
        setHandlePurchaseStatus(true);
        setHandleSubscriptionStatus(true);
        // The payment message loader receives the fragment's own arguments unchanged.
        getLoaderManager().restartLoader(Loaders.PAYMENT_MESSAGE, getArguments(), this).forceLoad();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    @Nullable
    public IContent getPayableItem() {
        return mItem;
    }

    @Override
    public void onCostClick(PlansGroup group) {
        // A click on a group always buys the group's primary plan.
        final Plan plan = group.getPrimaryPlan();
        AnalyticsUtils.sendBuySubscriptionClick(plan);
        Plan.onCostClick(this, plan, this);
    }

    @Override
    public void onRequestSubscribe() {
        // A subscribe request shows the parent's loading view, whose text is set to the
        // payment-in-progress message in onViewCreated.
        showLoading(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Retries display on resume in case the loaders finished while the view was paused.
        tryShowData();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setLoadingMessage(getResources().getString(R.string.payment_in_progress));
        // The list layout is inflated into the parent's container and set as its content, not
        // returned from onCreateView.
        final View contentView = LayoutInflater.from(mBaseContainer.getContext()).inflate(R.layout.fragment_plans_by_content, mBaseContainer, false);
        setContentView(contentView);
        mList = (RecyclerView) contentView.findViewById(R.id.list);
        tryShowData();
    }

    @Override
    public void onLoadFinished(Loader<Bundle> loader, Bundle args) {
        if (args != null) {
            if (loader.getId() == Loaders.PLANS_FOR_CONTENT) {
                mPlans = args.getParcelableArrayList(KEY_ITEM_PLANS);
                // Shows at once when there are no plans or subscriptions are already known;
                // otherwise subscriptions load first, and tryShowData runs when they arrive.
                if (mPlans == null || mPlans.isEmpty() || mSubscriptions != null) {
                    tryShowData();
                } else {
                    getLoaderManager().restartLoader(Loaders.SUBSCRIPTIONS, null, this).forceLoad();
                }
            } else if (loader.getId() == Loaders.PAYMENT_MESSAGE) {
                mPaymentMessage = args.getString(KEY_MESSAGE);
                tryShowData();
            } else if (loader.getId() == Loaders.RENTS || loader.getId() == Loaders.EPISODE_RENTS) {
                mRents = args.getParcelableArrayList(KEY_ITEMS);
                // A missing rent list becomes empty so it no longer blocks tryShowData.
                if (mRents == null) {
                    mRents = new ArrayList<>(0);
                }
                tryShowData();
            } else if (loader.getId() == Loaders.SUBSCRIPTIONS) {
                if (mSubscriptions == null) {
                    mSubscriptions = new ArrayList<>(0);
                }
                mSubscriptions = args.getParcelableArrayList(KEY_ITEMS);
                tryShowData();
            }
        }
        super.onLoadFinished(loader, args);
    }

    @Override
    public void onCostClick(final Rent rent) {
        UserAuthProvider.getInstance().authorizeIfNeededAndRun(new Runnable() {
            @Override
            public void run() {
                tryBuyRent(rent);
            }
        });
    }

    private void tryBuyRent(final Rent rent) {
        // Only a BaseData item can be rented. The rent check feeds the test-player dialog, and the
        // payment methods screen opens only when the chain emits true; errors go to
        // LogErrorSubscriber.
        if (mItem instanceof BaseData) {
            subscribeTo(ConfigManager.getInstance().checkRent(rent)
                    .concatMap(DialogTestPlayer.showTestPlayerDialog(this))
                    .subscribe(new LogErrorSubscriber<Boolean>() {
                        @Override
                        public void onNext(Boolean allowBuy) {
                            if (allowBuy) {
                                FragmentPaymentMethods.show((BaseData) mItem, rent);
                            }
                        }
                    }));
        }
    }

    private void requestItemData(final IContent item) {
        final Bundle args = new Bundle();
        args.putParcelable(KEY_ITEM, item);
        getLoaderManager().restartLoader(Loaders.PLANS_FOR_CONTENT, args, this).forceLoad();
    }

    private void tryShowData() {
        // Subscriptions are not required here, so plans can be grouped without them when none were
        // loaded.
        if (isViewCreated() && mPlans != null && mRents != null && mPaymentMessage != null) {
            final ArrayList<PlansGroup> groups = PlansGroup.groupPlans(mPlans, mSubscriptions);
            // With no rents and no plan groups, the screen shows only the message dialog.
            if (mRents.isEmpty() && groups.isEmpty()) {
                showContentNotAvailableDialog();
                return;
            }

            final ArrayList<CategoryRecyclerAdapter.Category> categories = new ArrayList<>();
            if (!groups.isEmpty()) {
                final PlanAdapter plansAdapter = new PlanAdapter(groups, this);
                final PlansByContentHeaderAdapter plansHeaderAdapter = new PlansByContentHeaderAdapter(
                        plansAdapter, getString(R.string.available_in_subscriptions), mPaymentMessage);
                categories.add(new CategoryRecyclerAdapter.Category(plansHeaderAdapter));
                // Each non-empty section sends its own screen view, named from the content item.
                if (mItem != null && !TextUtils.isEmpty(mItem.getName())) {
                    Analytics.sendView(String.format("subscriptions_list/%s", AnalyticsUtils.getContentName(mItem)));
                }
            }

            if (!mRents.isEmpty()) {
                final RentAdapter rentAdapter = new RentAdapter(mRents, this);
                final PlansByContentHeaderAdapter rentsHeaderAdapter = new PlansByContentHeaderAdapter(
                        rentAdapter, getString(R.string.available_for_purchase), mPaymentMessage);
                categories.add(new CategoryRecyclerAdapter.Category(rentsHeaderAdapter));
                if (mItem != null && !TextUtils.isEmpty(mItem.getName())) {
                    Analytics.sendView(String.format("purchases_list/%s", AnalyticsUtils.getContentName(mItem)));
                }
            }
            final CategoryRecyclerAdapter adapter = new CategoryRecyclerAdapter(categories);
            mList.setAdapter(adapter);
        }
    }

    private void showContentNotAvailableDialog() {
        new AlertDialog.Builder(getActivity())
                .setMessage(mPaymentMessage)
                .setCancelable(true)
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        final FragmentActivity activity = getActivity();
                        // Dismissing the dialog leaves the screen by pressing back, unless the
                        // activity is gone or finishing.
                        if (activity != null && !activity.isFinishing()) {
                            activity.onBackPressed();
                        }
                    }
                }).create().show();
    }
}
