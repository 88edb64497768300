/*
 * Polls the server for a pending subscription until it turns active, fails, or the attempt budget
 * runs out, keeping a pending dialog up meanwhile and ending with a result alert.
 * requestSubscriptionStatus starts a run: for a PENDING subscription it stores it, resets the
 * counter and restarts the GET_SUBSCRIPTIONS_BY_ID loader with the fragment as callbacks.
 * repeatStatusRequestIfNeeded judges a loaded subscription and either posts the same runnable on
 * the main-thread handler to reload after 3 s, or ends the run through clear() and a success or
 * error alert. saveState and restoreState carry the requested subscription, attempt count, open
 * alert text and item across recreation. onPause cancels posted reloads and dismisses both
 * dialogs.
 */
package com.talnemex.tv5.cattani.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;

import com.talnemex.baselib.app.ApplicationBase;
import com.talnemex.baselib.mediacontent.IBase;
import com.talnemex.tv5.cattani.R;
import com.talnemex.tv5.cattani.actions.Loaders;
import com.talnemex.tv5.cattani.data.IContent;
import com.talnemex.tv5.cattani.data.Plan;
import com.talnemex.tv5.cattani.data.Subscription;
import com.talnemex.tv5.cattani.dialog.DialogPendingSubscription;
import com.talnemex.tv5.fragment.BasePageFragment;
import com.talnemex.utils.LogTv;
import com.talnemex.utils.TvLocalBroadcastManager;

/**
 * This helper class is used to repeat request for subscription status
 * until subscription activates or check period expired.
 */
public class SubscriptionStatusChecker implements DialogPendingSubscription.Callback {
    /**
     * Bundle keys shared by saveState and restoreState; the item is stored under the literal key
     * "item" instead.
     */
    private static final String ATTEMPTS_KEY = "attempts";
    private static final String SUBSCRIPTION_KEY = "subscription";
    private static final String DIALOG_MESSAGE_KEY = "dialog_message";

    private static final int STATUS_CHECK_PERIOD_MS = 60000;//60 seconds
    private static final int STATUS_CHECK_INTERVAL_MS = 3000;//3 seconds
    /**
     * 20 attempts, from 60000 / 3000. The budget counts reloads rather than wall time: each reload
     * is posted 3 s after a result arrives, so load time stretches the real period beyond 60 s.
     */
    private static final int STATUS_CHECK_ATTEMPTS = STATUS_CHECK_PERIOD_MS / STATUS_CHECK_INTERVAL_MS;
    private BasePageFragment mFragment;
    private Handler mHandler;
    /**
     * Number of reloads posted in the current run; it is saved and restored, so a recreated page
     * keeps the same remaining budget.
     */
    private int mStatusCheckAttempts = 0;
    /**
     * Subscription being polled; null means no run is active, which makes requestSubscriptions and
     * repeatStatusRequestIfNeeded do nothing.
     */
    private Subscription mRequestedSubscription;
    private DialogPendingSubscription mDialog;
    private AlertDialog mResultDialog;
    /**
     * Text of the open result alert, kept so saveState can reshow it; it is cleared when OK is
     * tapped.
     */
    private String mResultDialogMessage;
    /**
     * Content whose page opens after OK on the success alert; set by setItem or restoreState.
     */
    private IContent mItem;

    /**
     * A single shared instance, so removePostedRequests can cancel it with removeCallbacks.
     */
    private Runnable mRequestSubscriptionStatusRunnable = new Runnable() {
        @Override
        public void run() {
            requestSubscriptions();
        }
    };


    public SubscriptionStatusChecker(BasePageFragment fragment) {
        mFragment = fragment;
        // Main looper, so the posted reload reaches the fragment and its LoaderManager on the UI
        // thread.
        mHandler = new Handler(Looper.getMainLooper());
    }


    private boolean checkPeriodExpired() {
        // True once 20 reloads have been posted; repeatStatusRequestIfNeeded shows how the counter
        // gets there.
        return mStatusCheckAttempts >= STATUS_CHECK_ATTEMPTS;
    }

    /**
     * Ends a run. mDialog is dismissed but not nulled, so showDialog reuses the same instance.
     */
    private void clear() {
        mRequestedSubscription = null;
        mStatusCheckAttempts = 0;
        removePostedRequests();
        hideDialog();
    }

    private void hideDialog() {
        if (mDialog != null) {
            mDialog.dismiss();
        }
    }

    private void hideResultDialog() {
        if (mResultDialog != null) {
            mResultDialog.dismiss();
            mResultDialog = null;
        }
    }

    private boolean isDialogShowing() {
        return (mDialog != null && mDialog.isShowing());
    }

    private void requestSubscriptions() {

        // Skips the reload when the activity is null or finishing or the fragment is detached,
        // because both the loader and the dialog use the fragment's activity.
        if (!((mFragment.getActivity() == null || mFragment.getActivity().isFinishing()) || mFragment.isDetached())) {
            if (mRequestedSubscription != null) {
                Bundle bundle = new Bundle();
                bundle.putString("id", mRequestedSubscription.getId());
                // restartLoader discards any earlier load for this id, and forceLoad starts the
                // fetch at once; the fragment receives the loader callbacks.
                mFragment.getLoaderManager().restartLoader(Loaders.GET_SUBSCRIPTIONS_BY_ID, bundle, mFragment).forceLoad();
                showDialog();
            }
        }
    }

    public static AlertDialog showAlertDialog(Context context, @StringRes int messageId, DialogInterface.OnClickListener onClickListener) {
        return showAlertDialog(context, context.getString(messageId), onClickListener);
    }

    public static AlertDialog showAlertDialog(Context context, String message, DialogInterface.OnClickListener onClickListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message);
        // The alert is not cancelable, so back and outside taps leave it open; OK is its only
        // button and runs the listener.
        builder.setCancelable(false)
                .setPositiveButton(R.string.ok, onClickListener);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
        return alertDialog;
    }

    public static void showContentPage(IContent content) {
        Intent intent;
        // Series open through the series action; every other content type opens through the
        // player-with-details action.
        if (content.describeContents() == IBase.TYPE_SERIES) {
            intent = new Intent("action_show_series");
        } else {
            intent = new Intent("fr_tag_player_with_details");
        }
        intent.putExtra("item", content);
        intent.putExtra("id", content.getId());
        intent.putExtra("force_start", true);
        // The clear-top flag travels as an extra for the broadcast receiver to read, not as a flag
        // on this intent.
        intent.putExtra("PageManager.INTENT_FLAGS", Intent.FLAG_ACTIVITY_CLEAR_TOP);
        TvLocalBroadcastManager.getInstance().sendBroadcast(intent);
    }


    private void showDialog() {
        // Prevents a second pending dialog from stacking, since every reload calls this.
        if (isDialogShowing()) {
            return;
        }
        if (mDialog == null) {
            // Created lazily with this as the Callback, so back in the dialog reaches
            // onBackPressed.
            mDialog = new DialogPendingSubscription(this);
        }
        mDialog.show(mFragment.getActivity());
    }

    private void showResultDialog(@StringRes int messageId) {
        showResultDialog(ApplicationBase.getInstance().getString(messageId));
    }

    private void showResultDialog(String message) {
        showResultDialog(message, null);
    }

    private void showResultDialog(@StringRes int messageId, @Nullable DialogInterface.OnClickListener onClickListener) {
        showResultDialog(ApplicationBase.getInstance().getString(messageId), onClickListener);
    }

    private void showResultDialog(String message, @Nullable final DialogInterface.OnClickListener onClickListener) {
        // With no live activity nothing is shown and the message is not recorded, so it will not
        // be restored either.
        if (!((mFragment.getActivity() == null || mFragment.getActivity().isFinishing()))) {
            // Remembered until OK is tapped, so a recreated page can reopen the same alert.
            mResultDialogMessage = message;
            mResultDialog = showAlertDialog(mFragment.getActivity(), message, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Cleared before the caller's listener runs, so saveState no longer stores an
                    // alert the user has acknowledged.
                    mResultDialogMessage = null;
                    dialog.dismiss();
                    if (onClickListener != null) {
                        onClickListener.onClick(dialog, which);
                    }
                }
            });
        }

    }

    private void showSubscriptionErrorDialog(Plan plan, String errorMessage) {
        AnalyticsUtils.sendPlanAction(plan, "error");
        // A null or empty server message falls back to the generic subscription_error text.
        if (TextUtils.isEmpty(errorMessage)) {
            showResultDialog(R.string.subscription_error);
        } else {
            showResultDialog(errorMessage);
        }
    }

    private void showSuccessSubscriptionDialog(Plan plan) {
        AnalyticsUtils.sendPlanAction(plan, "confirm");
        showResultDialog(R.string.subscription_success, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Without an item, OK only closes the alert.
                if (mItem != null) {
                    showContentPage(mItem);
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        hideDialog();
        if (mFragment == null) return;
        mFragment.closePage();
    }

    public void onPause() {
        // mRequestedSubscription and the counter are kept, so saveState can persist the run and
        // restoreState can resume it.
        removePostedRequests();
        hideDialog();
        hideResultDialog();
    }

    public void onRequestSubscribe() {
        showDialog();
    }

    public void removePostedRequests() {
        mHandler.removeCallbacks(mRequestSubscriptionStatusRunnable);
    }

    /**
     * Show status dialog of posted request is relates to changing subscription,
     * repeat request status if needed
     *
     * @param errorMessage              - message received if subscription request failed,
     * @param receivedSubscription      - subscription received as a result of check request
     * @param planForAnalyticEventsSend - If not null, analytic events will be send
     * @return false if check period expired or got subscription status that differs from PENDING
     */
    public boolean repeatStatusRequestIfNeeded(String errorMessage, Subscription receivedSubscription, Plan planForAnalyticEventsSend) {
        // Stays false in every branch except the one that posts a reload.
        boolean repeatRequestPosted = false;
        //check if request was posted
        if (mRequestedSubscription != null) {

            // A null result, or one for a different id, ends the run as an error.
            if (receivedSubscription != null &&
                    TextUtils.equals(mRequestedSubscription.getId(), receivedSubscription.getId())) {
                //check pending new status
                LogTv.d(this, "Subscription status = ", receivedSubscription.getSubscriptionState());

                if (receivedSubscription.getSubscriptionState() == Subscription.SubscriptionState.PENDING) {
                    // Counter trace: the first PENDING result sees 0, posts a reload and raises it
                    // to 1. The 20th posts and raises it to 20, so the 21st PENDING result (after
                    // the initial load and 20 reloads) expires the run.
                    if (!checkPeriodExpired()) {
                        //repeat request
                        mHandler.postDelayed(mRequestSubscriptionStatusRunnable, STATUS_CHECK_INTERVAL_MS);
                        mStatusCheckAttempts++;
                        showDialog();
                        repeatRequestPosted = true;
                    } else {
                        LogTv.d(this, "Check period expired");
                        clear();
                        // errorMessage may be empty here, in which case the generic error text is
                        // shown.
                        showSubscriptionErrorDialog(planForAnalyticEventsSend, errorMessage);
                    }
                } else if (receivedSubscription.getSubscriptionState()
                        == Subscription.SubscriptionState.ACTIVE) {
                    if (planForAnalyticEventsSend != null) {
                        // The payment-finished event is sent only when a plan is given; the
                        // confirm action in showSuccessSubscriptionDialog is called either way.
                        planForAnalyticEventsSend.sendPaymentFinishAnalyticEvent(receivedSubscription,
                                mFragment.getContext());
                    }
                    clear();
                    showSuccessSubscriptionDialog(planForAnalyticEventsSend);
                } else {
                    // Any state other than PENDING or ACTIVE ends the run as a failure.
                    clear();
                    showSubscriptionErrorDialog(planForAnalyticEventsSend, errorMessage);
                }

            } else {
                LogTv.e(this, "Expected subscription not received");
                clear();
                showSubscriptionErrorDialog(planForAnalyticEventsSend, errorMessage);
            }
        }
        return repeatRequestPosted;
    }

    /**
     * Check subscription status, if subscription is pending, start periodical requests or show dialog
     * if pending.
     *
     * @param planForAnalyticEventsSend - If not null, analytics events will be send for this plan
     * @param subscriptionForRequest    - subscription for periodical requests
     * @param errorMessage              - message to show if subscription request failed
     * @return True if subscription status check needed
     */
    public boolean requestSubscriptionStatus(Plan planForAnalyticEventsSend,
                                             Subscription subscriptionForRequest, String errorMessage) {
        if (subscriptionForRequest != null &&
                subscriptionForRequest.getSubscriptionState()
                        == Subscription.SubscriptionState.PENDING) {
            // A new run resets the counter and cancels reloads left from an earlier run before its
            // first load.
            mRequestedSubscription = subscriptionForRequest;
            mStatusCheckAttempts = 0;
            removePostedRequests();
            showDialog();
            // The first load starts immediately; later ones are posted by
            // repeatStatusRequestIfNeeded.
            requestSubscriptions();
            return true;

        } else if (subscriptionForRequest != null &&
                subscriptionForRequest.getSubscriptionState()
                        == Subscription.SubscriptionState.ACTIVE) {
            LogTv.d(this, "After subscribe request, received subscription: ", subscriptionForRequest);
            clear();
            showSuccessSubscriptionDialog(planForAnalyticEventsSend);
        } else {
            LogTv.e(this, "After subscribe request, received subscription: ",
                    (subscriptionForRequest == null) ? "" : subscriptionForRequest);
            clear();
            showSubscriptionErrorDialog(planForAnalyticEventsSend, errorMessage);
        }
        hideDialog();
        return false;
    }

    public void restoreState(Bundle savedInstanceState) {
        // The attempt count is restored too, so a resumed run keeps its remaining budget; a
        // missing key gives 0.
        mRequestedSubscription = savedInstanceState.getParcelable(SUBSCRIPTION_KEY);
        mStatusCheckAttempts = savedInstanceState.getInt(ATTEMPTS_KEY);

        //check if request was posted and restart
        if (mRequestedSubscription != null) {
            showDialog();
            // Reloads at once instead of waiting out the 3 s interval.
            requestSubscriptions();
        }

        String resultDialogMessage = savedInstanceState.getString(DIALOG_MESSAGE_KEY);
        if (!TextUtils.isEmpty(resultDialogMessage)) {
            // Reopens an alert that had not been acknowledged. Its OK no longer carries the
            // success listener, so it will not open the item page.
            showResultDialog(resultDialogMessage);
        }

        mItem = savedInstanceState.getParcelable("item");
    }

    public void saveState(Bundle outState) {
        outState.putParcelable(SUBSCRIPTION_KEY, mRequestedSubscription);
        outState.putInt(ATTEMPTS_KEY, mStatusCheckAttempts);
        // Only non-empty text is stored, matching the isEmpty check in restoreState.
        if (!TextUtils.isEmpty(mResultDialogMessage)) {
            outState.putString(DIALOG_MESSAGE_KEY, mResultDialogMessage);
        }
        outState.putParcelable("item", mItem);
    }

    public void setItem(IContent item) {
        mItem = item;
    }

    public interface PayableItemObtainer {
        @Nullable
        IContent getPayableItem();
    }
}
