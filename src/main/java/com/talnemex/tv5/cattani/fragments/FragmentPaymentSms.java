/*
 * Collects a phone number and charges a rent or a plan to a chosen mobile operator. The show()
 * variants broadcast "action_payment_sms" with the rent and item or the plan, plus the operator.
 * onCreate reads them back, sets the title and turns on handling of purchase and subscription
 * status. onViewCreated inflates a form into the base container with a charge message and a masked
 * phone field. Pay starts a PURCHASE or SUBSCRIBE loader through requestTransaction, and the base
 * class handles the result.
 */
package com.talnemex.tv5.cattani.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.talnemex.tv5.cattani.R;
import com.talnemex.tv5.cattani.actions.Loaders;
import com.talnemex.tv5.cattani.data.IContent;
import com.talnemex.tv5.cattani.data.Plan;
import com.talnemex.tv5.cattani.data.Rent;
import com.talnemex.tv5.data.BaseData;
import com.talnemex.tv5.utils.PhoneWatcher;
import com.talnemex.utils.TvLocalBroadcastManager;

public class FragmentPaymentSms extends FragmentPaymentStatusChecker {

    private Button mPayButton;
    private TextView mAccountChargeMessage;
    private EditText mPhoneEditText;

    private Rent mRent;
    private BaseData mItem;
    private Plan mPlan;
    private String mPurchaseId;
    private String mSubscriptionId;
    private String mOperator;

    private View mLoading;
    private View mScrollView;

    /**
     * Returns without doing anything when the phone or operator is empty, or when there is neither
     * a rent nor a plan. A rent is used before a plan.
     */
    private void requestTransaction(final String phoneNumber) {
        if (TextUtils.isEmpty(phoneNumber) || TextUtils.isEmpty(mOperator) || (mRent == null && mPlan == null)) {
            return;
        }

        if (mRent != null) {
            final Bundle args = new Bundle();
            args.putParcelable("rent", mRent);
            if (mRent.getPaymentMethods() != null) {
                // "mobile" is sent only when the rent lists payment methods.
                args.putString("payment_method", "mobile");
            }
            args.putString("phone_number", phoneNumber);
            args.putString("operator", mOperator);
            getLoaderManager().restartLoader(Loaders.PURCHASE, args, this).forceLoad();
        } else if (mPlan != null) {
            final Bundle args = new Bundle();
            args.putParcelable("plan", mPlan);
            args.putString("phone_number", phoneNumber);
            args.putString("operator", mOperator);
            getLoaderManager().restartLoader(Loaders.SUBSCRIBE, args, this).forceLoad();
        }
        // The loading state is shown only after a loader has been started, because the early
        // return skips it.
        showLoading(true);
    }

    /**
     * Pay is enabled only when no '_' placeholder is left in the mask. For example,
     * "+7(912)345-67-8_" keeps it disabled, and "+7(912)345-67-89" enables it.
     */
    private void setButtonState() {
        final String phone = mPhoneEditText.getText().toString();
        //check if any underline left
        final boolean enableButton = phone.indexOf('_') == -1;
        mPayButton.setEnabled(enableButton);
    }

    public static void show(final BaseData item, final Rent rent, final String operator) {
        final Bundle args = new Bundle();
        args.putParcelable("rent", rent);
        args.putParcelable("item", item);
        args.putString("operator", operator);
        show(args);
    }

    public static void show(final Plan plan, final String operator) {
        final Bundle args = new Bundle();
        args.putParcelable("plan", plan);
        args.putString("operator", operator);
        show(args);
    }

    /**
     * The arguments are copied into a fresh bundle, and null gives empty extras.
     */
    public static void show(final Bundle args) {
        final Intent intent = new Intent("action_payment_sms");

        final Bundle arguments = new Bundle();
        if (args != null) {
            arguments.putAll(args);
        }
        intent.putExtras(arguments);

        TvLocalBroadcastManager.getInstance().sendBroadcast(intent);
    }

    @Override
    @Nullable
    public IContent getPayableItem() {
        return mItem instanceof IContent ? (IContent) mItem : null;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle arguments = getArguments();
        if (arguments != null) {
            mRent = arguments.getParcelable("rent");
            mItem = arguments.getParcelable("item");
            mPlan = arguments.getParcelable("plan");
            mOperator = arguments.getString("operator");
            if (mItem != null && !TextUtils.isEmpty(mItem.getName())) {
                getActivity().setTitle(mItem.getName());
            } else if (mPlan != null) {
                getActivity().setTitle(mPlan.getName());
            }
        }
        setHandlePurchaseStatus(true);
        setHandleSubscriptionStatus(true);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // This message is the one shown while the request is loading.
        setLoadingMessage(getResources().getString(R.string.sms_sent));

        // The form is inflated without attaching it, and setContentView then puts it into the base
        // container.
        final View content = LayoutInflater.from(mBaseContainer.getContext()).inflate(R.layout.fragment_payment_sms, mBaseContainer, false);

        mAccountChargeMessage = (TextView) content.findViewById(R.id.account_charge_message);
        mPayButton = (Button) content.findViewById(R.id.pay_button);
        mPhoneEditText = (EditText) content.findViewById(R.id.phone_edit_text);
        mScrollView = content.findViewById(R.id.main_scroll);
        mLoading = content.findViewById(R.id.loading);

        setContentView(content);

        if (mRent != null || mPlan != null) {
            String message;
            if (mRent != null) {
                // A positive rental period selects the rent wording and anything else selects the
                // purchase wording. The first format argument is an empty string and the second is
                // the cost.
                final boolean isRent = mRent.getRentalPeriod() > 0;
                message = String.format(getResources().getString(isRent ? R.string.mts_account_charge_rent :
                        R.string.mts_account_charge_purchase), "", mRent.getFormattedCost(getActivity()));
            } else {
                message = String.format(getResources().getString(R.string.mts_account_charge_subscription), "", mPlan.getCostString());
            }
            mAccountChargeMessage.setText(message);
            mPayButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // The masked text goes through PhoneWatcher.editToPhoneWithoutCC and is then
                    // prefixed with "7" before the request.
                    String phone = PhoneWatcher.editToPhoneWithoutCC(mPhoneEditText.getText().toString());
                    phone = "7" + phone;
                    requestTransaction(phone);
                }
            });
            mPhoneEditText.addTextChangedListener(new PhoneWatcher(mPhoneEditText) {
                @Override
                protected void afterTextChanged(boolean hasUserInput) {
                    super.afterTextChanged(hasUserInput);
                    setButtonState();
                }
            });
            // The field starts with every digit slot shown as '_', which setButtonState treats as
            // incomplete.
            mPhoneEditText.setText("+7(___)___-__-__");
            // The field takes focus and the soft keyboard is forced open so the number can be
            // typed straight away.
            mPhoneEditText.requestFocus();
            ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE))
                    .toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }
    }
}
