/*
 * Polls the server until a rental purchase or a plan subscription settles, then shows a success or
 * error dialog that can close the hosting activity. A purchase or subscribe loader result reaches
 * onLoadFinished. If the item is not yet available or active, it arms an attempt counter and a
 * runnable that restarts a by-id status loader, whose result comes back to onLoadFinished. Each
 * pending reply spends one attempt and reposts the runnable after a fixed delay. The loop ends on
 * success, on a failure state or when the counter runs out. The counter and the pending item are
 * saved in the instance state so polling resumes after recreation, and a queued request is removed
 * in onPause.
 */
package com.talnemex.tv5.cattani.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.loader.content.Loader;

import com.talnemex.tv5.cattani.R;
import com.talnemex.tv5.cattani.actions.Loaders;
import com.talnemex.tv5.cattani.data.Meta;
import com.talnemex.tv5.cattani.data.Plan;
import com.talnemex.tv5.cattani.data.Purchase;
import com.talnemex.tv5.cattani.data.Rent;
import com.talnemex.tv5.cattani.data.Subscription;
import com.talnemex.tv5.cattani.utils.AnalyticsUtils;
import com.talnemex.tv5.cattani.utils.SubscriptionStatusChecker;
import com.talnemex.tv5.fragment.BasePageFragment;
import com.talnemex.utils.LogTv;

public abstract class FragmentPaymentStatusChecker extends BasePageFragment implements SubscriptionStatusChecker.PayableItemObtainer {
    /**
     * Attempts granted when polling starts. Reply 1 leaves 19 and reposts, and reply 20 reaches 0
     * and shows the error dialog, so a still-pending item gets 19 delays of 3000 ms (57 s) plus
     * load time.
     */
    private static final int NUM_ATTEMPTS = 20;
    private static final int STATUS_REQUEST_INTERVAL_MS = 3000;
    private static final int STATUS_REQUEST_TIMEOUT = 60000;
    /**
     * Bundle key for the remaining attempts; the pending item itself is stored under "purchase",
     * or under "subscription" and "plan".
     */
    private static final String ATTEMPTS_LEFT_KEY = "attempts_left";

    private View mLoading;
    private TextView mLoadingMessage;
    protected FrameLayout mBaseContainer;
    /**
     * Both gates start false, so purchase and by-id status results are ignored here until the
     * matching setter switches them on.
     */
    private boolean mHandlePurchaseStatus = false;
    private boolean mHandleSubscriptionStatus = false;
    /**
     * A non-null runnable marks a poll in progress and is what onSaveInstanceState persists;
     * clear() nulls both.
     */
    private PurchaseStatusRequestRunnable mPurchaseStatusRequestRunnable = null;
    private SubscriptionStatusRequestRunnable mSubscriptionStatusRequestRunnable = null;
    /**
     * Status replies still allowed before a pending item counts as failed; 0 means no poll is
     * running.
     */
    private int mNumAttemptsLeft = 0;

    /**
     * Ends a poll: hides the spinner and drops both runnables and the counter, so a later saved
     * state no longer resumes polling.
     */
    private void clear() {
        showLoading(false);
        mPurchaseStatusRequestRunnable = null;
        mNumAttemptsLeft = 0;
        mSubscriptionStatusRequestRunnable = null;
    }

    /**
     * restartLoader replaces any earlier loader with this id so each poll issues a fresh request
     * with the current arguments, and forceLoad starts it at once; the result returns to
     * onLoadFinished under GET_PURCHASES_BY_ID.
     */
    private void requestPurchaseStatus(final Purchase purchase) {
        final Bundle bundle = new Bundle();
        bundle.putString("id", purchase.getId());
        getLoaderManager().restartLoader(Loaders.GET_PURCHASES_BY_ID, bundle, this).forceLoad();
    }

    /**
     * The plan rides in the loader arguments so onLoadFinished can read it back from the result's
     * "args" bundle for analytics and dialogs.
     */
    private void requestSubscriptionStatus(Plan plan, Subscription subscription) {
        final Bundle bundle = new Bundle();
        bundle.putParcelable("plan", plan);
        bundle.putString("id", subscription.getId());
        getLoaderManager().restartLoader(Loaders.GET_SUBSCRIPTIONS_BY_ID, bundle, this).forceLoad();
    }

    /**
     * Does nothing when the fragment has no activity or the activity is already finishing.
     */
    protected void finishPurchase() {
        final Activity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
            ActivityCompat.finishAfterTransition(activity);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Resumes a poll interrupted by recreation. A saved purchase is checked before a
        // subscription, and with zero attempts left nothing restarts.
        if (savedInstanceState != null) {
            mNumAttemptsLeft = savedInstanceState.getInt(ATTEMPTS_LEFT_KEY);
            if (mNumAttemptsLeft > 0) {
                Purchase pendingPurchase = savedInstanceState.getParcelable("purchase");
                if (pendingPurchase != null) {
                    mPurchaseStatusRequestRunnable = new PurchaseStatusRequestRunnable(pendingPurchase);
                    // Posted rather than called directly, so the request is issued only after this
                    // lifecycle callback returns.
                    mHandler.post(mPurchaseStatusRequestRunnable);
                    showLoading(true);
                } else {
                    Subscription pendingSubscription = savedInstanceState.getParcelable("subscription");
                    // The plan may be null here; the runnable passes it on unchanged.
                    Plan plan = savedInstanceState.getParcelable("plan");
                    if (pendingSubscription != null) {
                        mSubscriptionStatusRequestRunnable = new SubscriptionStatusRequestRunnable(plan, pendingSubscription);
                        mHandler.post(mSubscriptionStatusRequestRunnable);
                        showLoading(true);
                    }
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup fragmentBase = (ViewGroup) inflater.inflate(R.layout.fragment_payment_base, container, false);
        // On phones the top padding becomes the theme's actionBarSize so content starts below the
        // bar; getDimension falls back to 0 if the attribute is missing. Tablets keep the layout's
        // padding.
        if (!isTablet()) {
            TypedArray styledAttributes = getActivity().getTheme().obtainStyledAttributes(new int[]{R.attr.actionBarSize});
            int actionBarSize = (int) styledAttributes.getDimension(0, 0);
            fragmentBase.setPadding(fragmentBase.getPaddingLeft(), actionBarSize,
                    fragmentBase.getPaddingRight(), fragmentBase.getPaddingBottom());
        }

        // These views are used by setContentView, setLoadingMessage and showLoading without null
        // checks, so those must run only after this.
        mBaseContainer = (FrameLayout) fragmentBase.findViewById(R.id.base_container);
        mLoading = fragmentBase.findViewById(R.id.loading);
        mLoadingMessage = (TextView) fragmentBase.findViewById(R.id.loading_message);

        return fragmentBase;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Removes any queued status request so no loader starts while paused. The runnables and
        // counter are kept, so onSaveInstanceState can still persist the poll.
        if (mPurchaseStatusRequestRunnable != null) {
            mHandler.removeCallbacks(mPurchaseStatusRequestRunnable);
        }

        if (mSubscriptionStatusRequestRunnable != null) {
            mHandler.removeCallbacks(mSubscriptionStatusRequestRunnable);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(ATTEMPTS_LEFT_KEY, mNumAttemptsLeft);
        // Only one pending item is written, subscription first. The attempt count is always
        // written, as 0 when no poll is running.
        if (mSubscriptionStatusRequestRunnable != null) {
            outState.putParcelable("subscription", mSubscriptionStatusRequestRunnable.subscription);
            outState.putParcelable("plan", mSubscriptionStatusRequestRunnable.plan);
        } else if (mPurchaseStatusRequestRunnable != null) {
            outState.putParcelable("purchase", mPurchaseStatusRequestRunnable.purchase);
        }
    }

    /**
     * Replaces whatever the container held, so subclasses show one content view at a time inside
     * the base layout.
     */
    protected void setContentView(View view) {
        mBaseContainer.removeAllViews();
        mBaseContainer.addView(view);
    }

    protected void setHandlePurchaseStatus(boolean handleStatus) {
        mHandlePurchaseStatus = handleStatus;
    }

    protected void setHandleSubscriptionStatus(boolean handleStatus) {
        mHandleSubscriptionStatus = handleStatus;
    }

    /**
     * Null or empty text hides the message view rather than showing a blank line.
     */
    protected void setLoadingMessage(String message) {
        if (!TextUtils.isEmpty(message)) {
            mLoadingMessage.setVisibility(View.VISIBLE);
            mLoadingMessage.setText(message);
        } else {
            mLoadingMessage.setVisibility(View.GONE);
        }
    }

    /**
     * Spinner and content are mutually exclusive: when one is visible the other is GONE.
     */
    protected void showLoading(boolean isShown) {
        mLoading.setVisibility(isShown ? View.VISIBLE : View.GONE);
        mBaseContainer.setVisibility(isShown ? View.GONE : View.VISIBLE);
    }

    protected void showPurchaseErrorDialog(Purchase purchase) {
        showPurchaseErrorDialog(purchase.getRent(), purchase.getPaymentMethod());
    }

    /**
     * Reports a "confirm" analytics action. The dialog button closes the activity and, when the
     * subclass supplies a payable item, opens its content page.
     */
    protected void showPurchaseSuccessDialog(final Purchase purchase) {
        clear();
        showLoading(false);
        AnalyticsUtils.sendRentPaymentAction(purchase.getRent(), purchase.getPaymentMethod(), "confirm");
        SubscriptionStatusChecker.showAlertDialog(getActivity(), R.string.purchase_success, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finishPurchase();
                if (getPayableItem() != null) {
                    SubscriptionStatusChecker.showContentPage(getPayableItem());
                }
            }
        });
    }

    /**
     * A blank server message falls back to the generic subscription_error string. The button only
     * dismisses the dialog and leaves the activity open.
     */
    protected void showSubscriptionErrorDialog(Plan plan, String metaMessage) {
        clear();
        AnalyticsUtils.sendPlanAction(plan, "error");
        SubscriptionStatusChecker.showAlertDialog(getActivity(), TextUtils.isEmpty(metaMessage) ? getActivity().getString(R.string.subscription_error) : metaMessage,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
    }

    protected void showSubscriptionSuccessDialog(Plan plan) {
        clear();
        AnalyticsUtils.sendPlanAction(plan, "confirm");
        SubscriptionStatusChecker.showAlertDialog(getActivity(), R.string.subscription_success, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finishPurchase();
                if (getPayableItem() != null) {
                    SubscriptionStatusChecker.showContentPage(getPayableItem());
                }
            }
        });
    }

    /**
     * Dispatches by loader id. data is read before any check, so it must be non-null; args is the
     * request bundle echoed back in the result, if present.
     */
    @Override
    public void onLoadFinished(Loader<Bundle> loader, Bundle data) {
        Bundle args = data.getBundle("args");
        if (loader.getId() == Loaders.PURCHASE && mHandlePurchaseStatus) {
            boolean isPaymentRequired = data.getBoolean("payment_required");
            boolean isResultSuccessful = data.getBoolean("success");
            // Results that still require payment get no handling in this branch beyond the super
            // call at the end.
            if (!isPaymentRequired) {
                if (!isResultSuccessful) {
                    if (args != null) {
                        // No Purchase object exists on this path, so the rent and payment method
                        // for analytics come from the request args.
                        showPurchaseErrorDialog((Rent) args.getParcelable("rent"), args.getString("payment_method"));
                    }

                } else {
                    Purchase purchase = data.getParcelable("item");
                    if (purchase != null) {
                        if (purchase.isStateAvailable()) {
                            showPurchaseSuccessDialog(purchase);
                        } else {
                            // Not yet available: arm a fresh NUM_ATTEMPTS and query the status by
                            // id. An existing runnable is kept, so later reposts use the purchase
                            // it already holds.
                            mNumAttemptsLeft = NUM_ATTEMPTS;
                            if (mPurchaseStatusRequestRunnable == null) {
                                mPurchaseStatusRequestRunnable = new PurchaseStatusRequestRunnable(purchase);
                            }
                            requestPurchaseStatus(purchase);
                        }
                    }
                }
            }

        } else if (loader.getId() == Loaders.GET_PURCHASES_BY_ID && mHandlePurchaseStatus) {
            Purchase purchase = data.getParcelable("item");
            if (purchase != null) {
                if (purchase.isStateAvailable()) {
                    purchase.sendPaymentFinishAnalyticEvent(getContext());
                    showPurchaseSuccessDialog(purchase);
                } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING || purchase.getPurchaseState() == Purchase.PurchaseState.PROCESSING) {
                    // For example, with 1 attempt left this reply drops the count to 0, and the
                    // error dialog replaces the repost.
                    mNumAttemptsLeft--;
                    if (mNumAttemptsLeft > 0) {
                        mHandler.postDelayed(mPurchaseStatusRequestRunnable, STATUS_REQUEST_INTERVAL_MS);
                    } else {
                        LogTv.d(this, "Purchase failed by timeout, state is ", purchase.getPurchaseState());
                        showPurchaseErrorDialog(purchase);
                    }
                } else {
                    LogTv.d(this, "Purchase failed, state is ", purchase.getPurchaseState());
                    showPurchaseErrorDialog(purchase);
                }
            } else { // incorrect server response
                LogTv.d(this, "Returned null purchase");
                // Without args no dialog is shown, and the counter and spinner stay as they were.
                if (args != null) {
                    showPurchaseErrorDialog((Rent) args.getParcelable("rent"), args.getString("payment_method"));
                }
            }
        } else if (loader.getId() == Loaders.GET_SUBSCRIPTIONS_BY_ID && mHandleSubscriptionStatus) {
            Subscription subscription = data.getParcelable("item");
            // Missing meta becomes Meta.EMPTY so getUserMessage needs no null check. The plan
            // stays null when the result carries no args.
            Meta meta = data.getParcelable("meta");
            Plan plan = null;
            if (args != null) {
                plan = args.getParcelable("plan");
            }
            if (meta == null) {
                meta = Meta.EMPTY;
            }
            if (subscription != null) {
                if (subscription.isStateActive()) {
                    showSubscriptionSuccessDialog(plan);
                } else if (subscription.getSubscriptionState() == Subscription.SubscriptionState.PENDING){
                    mNumAttemptsLeft--;
                    if (mNumAttemptsLeft > 0) {
                        mHandler.postDelayed(mSubscriptionStatusRequestRunnable, STATUS_REQUEST_INTERVAL_MS);
                    } else {
                        LogTv.d(this, "Subscription failed by timeout, state is ", subscription.getSubscriptionState());
                        showSubscriptionErrorDialog(plan, meta.getUserMessage());
                    }
                } else { // error
                    LogTv.d(this, "Subscription failed, state is ", subscription.getSubscriptionState());
                    showSubscriptionErrorDialog(plan, meta.getUserMessage());
                }
            } else {
                LogTv.d(this, "Returned null subscription");
                showSubscriptionErrorDialog(plan, meta.getUserMessage());
            }
        } else if (loader.getId() == Loaders.SUBSCRIBE) {
            boolean isResultSuccessfull = data.getBoolean("success");
            Plan plan = null;
            if (args != null) {
                plan = args.getParcelable("plan");
            }
            boolean isPaymentRequired = data.getBoolean("payment_required");
            if (!isPaymentRequired) {
                if (!isResultSuccessfull) {
                    Meta meta = data.getParcelable("meta");
                    if (meta == null) {
                        meta = Meta.EMPTY;
                    }
                    showSubscriptionErrorDialog(plan, meta.getUserMessage());
                } else {
                    Subscription subscription = data.getParcelable("item");
                    if (subscription != null) {
                        if (subscription.isStateActive()) {
                            showSubscriptionSuccessDialog(plan);
                        } else {
                            // An existing runnable is kept, so reposts keep querying the
                            // subscription it already holds; the counter is re-armed before the
                            // first status request.
                            if (mSubscriptionStatusRequestRunnable == null) {
                                mSubscriptionStatusRequestRunnable = new SubscriptionStatusRequestRunnable(plan, subscription);
                            }
                            mNumAttemptsLeft = NUM_ATTEMPTS;
                            requestSubscriptionStatus(plan, subscription);
                        }
                    }
                }
            }
        }
        // Runs for every loader id, handled above or not, so the base class sees each result.
        super.onLoadFinished(loader, data);
    }

    /**
     * Takes rent and method separately because some failures have only the request args, not a
     * Purchase.
     */
    protected void showPurchaseErrorDialog(Rent rent, final String paymentMethod) {
        clear();
        AnalyticsUtils.sendRentPaymentAction(rent, paymentMethod, "error");
        SubscriptionStatusChecker.showAlertDialog(getActivity(), R.string.purchase_error, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
    }

    /**
     * Holds the purchase so each repost queries the same id. onSaveInstanceState reads its field
     * to persist the pending poll.
     */
    private class PurchaseStatusRequestRunnable implements Runnable {
        Purchase purchase;

        PurchaseStatusRequestRunnable(Purchase purchase) {
            this.purchase = purchase;
        }

        @Override
        public void run() {
            requestPurchaseStatus(purchase);
        }
    }

    /**
     * Holds the plan and subscription so each repost repeats the same query. onSaveInstanceState
     * saves both fields to restore the poll.
     */
    private class SubscriptionStatusRequestRunnable implements Runnable {
        Subscription subscription;
        Plan plan;

        SubscriptionStatusRequestRunnable(Plan plan, Subscription subscription) {
            this.subscription = subscription;
            this.plan = plan;
        }

        @Override
        public void run() {
            requestSubscriptionStatus(plan, subscription);
        }
    }
}
