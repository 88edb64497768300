/*
 * Shows the mobile operators from the app config as options for paying a rent or a plan by phone.
 * The show() variants broadcast "action_payment_operators" with the rent and item or with the
 * plan. onCreate reads those arguments back and sets the activity title. onViewCreated adds one
 * option per named operator, and a click passes the chosen operator id on to
 * FragmentPaymentSms.show.
 */
package com.talnemex.tv5.cattani.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.Nullable;

import com.talnemex.tv5.cattani.ConfigManager;
import com.talnemex.tv5.cattani.R;
import com.talnemex.tv5.cattani.data.Config;
import com.talnemex.tv5.cattani.data.IContent;
import com.talnemex.tv5.cattani.data.MobileOperator;
import com.talnemex.tv5.cattani.data.Plan;
import com.talnemex.tv5.cattani.data.Rent;
import com.talnemex.tv5.data.BaseData;
import com.talnemex.utils.TvLocalBroadcastManager;

public class FragmentPaymentOperators extends FragmentPaymentBase {

    private Rent mRent;
    private BaseData mItem;
    private Plan mPlan;
    /**
     * The operator comes from the clicked view's tag. Only the ids mts, beeline, megafon and tele2
     * go on, and any other operator is ignored. A rent is used before a plan.
     */
    private View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            final Object tag = v.getTag();
            if (tag instanceof MobileOperator) {
                MobileOperator mobileOperator = (MobileOperator) tag;
                if ("mts".equals(mobileOperator.getId()) || "beeline".equals(mobileOperator.getId()) ||
                        "megafon".equals(mobileOperator.getId()) || "tele2".equals(mobileOperator.getId())) {
                    final String operator = mobileOperator.getId();
                    if (mRent != null) {
                        FragmentPaymentSms.show(mItem, mRent, operator);
                    } else if (mPlan != null) {
                        FragmentPaymentSms.show(mPlan, operator);
                    }
                }
            }
        }
    };

    public static FragmentPaymentMethods newInstance(final Rent rent) {
        final Bundle args = new Bundle();
        args.putParcelable("rent", rent);

        final FragmentPaymentMethods fragment = new FragmentPaymentMethods();
        fragment.setArguments(args);

        return fragment;
    }

    public static void show(final Plan plan) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("plan", plan);
        show(bundle);
    }

    public static void show(final BaseData item, final Rent rent) {
        final Bundle args = new Bundle();
        args.putParcelable("rent", rent);
        args.putParcelable("item", item);
        show(args);
    }

    /**
     * The given bundle is copied into a fresh one, and a null bundle sends empty extras.
     */
    public static void show(final Bundle bundle) {
        final Intent intent = new Intent("action_payment_operators");

        final Bundle arguments = new Bundle();
        if (bundle != null) {
            arguments.putAll(bundle);
        }
        intent.putExtras(arguments);

        TvLocalBroadcastManager.getInstance().sendBroadcast(intent);
    }

    @Override
    @Nullable
    public IContent getPayableItem() {
        // The item is stored as BaseData and is returned only when it also implements IContent;
        // otherwise the result is null.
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
            // The title is the item name when it is non-empty, otherwise the plan name; with
            // neither, the title is left unchanged.
            if (mItem != null && !TextUtils.isEmpty(mItem.getName())) {
                getActivity().setTitle(mItem.getName());
            } else if (mPlan != null) {
                getActivity().setTitle(mPlan.getName());
            }
        }
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mMessage.setText(R.string.choose_payment_operator);

        // Nothing is listed without a rent or a plan, and nothing when the config is null or has
        // no operators.
        if (mRent != null || mPlan != null) {
            LayoutInflater inflater = LayoutInflater.from(mOptionsContainer.getContext());
            final Config config = ConfigManager.getInstance().getConfig();
            if (config != null && config.getMobileOperators().size() > 0) {
                for (MobileOperator operator : config.getMobileOperators()) {
                    // Operators with an empty name are skipped.
                    if (!TextUtils.isEmpty(operator.getName())) {
                        addElement(inflater, operator, mClickListener);
                    }
                }
                // Every child except the last shows its bottom separator. With three options,
                // indices 0 and 1 get one.
                for (int i = 0; i < mOptionsContainer.getChildCount() - 1; i++) {
                    mOptionsContainer.getChildAt(i).findViewById(R.id.bottom_separator).setVisibility(View.VISIBLE);
                }
            }
        }
    }

}
