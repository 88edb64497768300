/*
 * Shows the payment methods a rental allows and starts the chosen one. onViewCreated writes a
 * rental or purchase conditions line and adds one row each for account billing, card and mobile
 * payment, as listed by the rent. Billing asks for confirmation in a dialog and then runs the
 * PURCHASE loader. Card loads the saved cards and, in onLoadFinished, opens the card chooser when
 * some exist or the new-card page when none do. Mobile opens the operator page. Analytics actions
 * are sent on start, when the dialog opens and on each answer.
 */
package com.talnemex.tv5.cattani.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.loader.content.Loader;

import com.talnemex.baselib.mediacontent.IBase;
import com.talnemex.libcommonutils.Analytics;
import com.talnemex.tv5.cattani.R;
import com.talnemex.tv5.cattani.actions.Loaders;
import com.talnemex.tv5.cattani.actions.PaymentMethod;
import com.talnemex.tv5.cattani.data.Card;
import com.talnemex.tv5.cattani.data.IContent;
import com.talnemex.tv5.cattani.data.Rent;
import com.talnemex.tv5.cattani.utils.AnalyticsUtils;
import com.talnemex.tv5.data.BaseData;
import com.talnemex.utils.TvLocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

/**
 * фрагмент экспозиции способов оплаты
 */
public class FragmentPaymentMethods extends FragmentPaymentBase {

    /**
     * Rent being paid for; the conditions line and the method rows are built only when it is set.
     */
    private Rent mRent;
    private BaseData mItem;
    /**
     * Cards from the last CARDS load; null when the result had no items key.
     */
    private ArrayList<Card> mCards;

    /**
     * обработка ошибки покупки
     */
    private void handleRentError() {
        Toast.makeText(getActivity(), R.string.purchase_error, Toast.LENGTH_SHORT).show();
        finishPurchase();
    }

    /**
     * обработка успеха покупки
     */
    private void handleRentSuccess() {
        finishPurchase();
    }

    /**
     * загрузка привязанных к профилю карт
     */
    private void loadCards() {
        // Unlike the card chooser, there is no guard here; each tap on the card row restarts the
        // CARDS load.
        getLoaderManager().restartLoader(Loaders.CARDS, null, this).forceLoad();
    }

    /**
     * фабрика фрагмента методов оплаты через установку аргументов
     * @param rent информация об аренде
     */
    public static FragmentPaymentMethods newInstance(final Rent rent) {
        // Only the rent is stored, so with no item the title stays unchanged and the conditions
        // line gets no text.
        final Bundle bundle = new Bundle();
        bundle.putParcelable("rent", rent);
        final FragmentPaymentMethods instance = new FragmentPaymentMethods();
        instance.setArguments(bundle);
        return instance;
    }

    /**
     * запрос на покупку контента
     */
    private void requestPurchase() {
        final Bundle args = new Bundle();
        args.putParcelable("rent", mRent);
        // The billing method is named only when the rent lists payment methods; no card id is sent
        // from here.
        if (mRent.getPaymentMethods() != null)
            args.putString("payment_method", "billing");
        getLoaderManager().restartLoader(Loaders.PURCHASE, args, this).forceLoad();
    }

    private void sendDialogAnswer(boolean isConfirmed) {
        // With kind K and quality Q the label is button/K_Q/confirm/yes or button/K_Q/confirm/no,
        // and the numeric value is zero.
        Analytics.sendAction(
                "movie", String.format("button/%s_%s/confirm/%s", mRent.getKind(),
                mRent.getContentQuality(),
                isConfirmed ? "yes" : "no"),
                AnalyticsUtils.getContentName(mItem), 0L);
    }

    /**
     * запуск аналитики начала покупки фильма
     */
    private void sendStartAnalytics() {
        // Sent only when both item and rent exist and the item has a non-empty name: one action
        // for the button and one page view payment/content/kind/quality.
        if ((mItem != null) && (mRent != null) && !TextUtils.isEmpty(mItem.getName())) {
            Analytics.sendAction(
                    "movie", String.format("button/%s_%s", mRent.getKind(), mRent.getContentQuality()),
                    AnalyticsUtils.getContentName(mItem), 0L);
            Analytics.sendView(String.format("payment/%s/%s/%s",
                    AnalyticsUtils.getContentName(mItem),
                    mRent.getKind(),
                    mRent.getContentQuality()));
        }
    }

    /**
     * открывает фрагмент выбора способа покупки
     * @param item данные о контенте, который покупается
     * @param rent информация об аренде
     */
    public static void show(final BaseData item, final Rent rent) {
        final Bundle bundle = new Bundle();
        bundle.putParcelable("rent", rent);
        bundle.putParcelable("item", item);
        show(bundle);
    }

    @Override
    @Nullable
    public IContent getPayableItem() {
        return mItem instanceof IContent ? ((IContent) mItem) : null;
    }

    /**
     * вызывает дилог подтверждения оплаты через МТС аккаунт
     */
    public void onConfirmPurchase() {
        // A positive rental period picks the rental wording, and zero or less picks the purchase
        // wording.
        final boolean isRental = mRent.getRentalPeriod() > 0;
        // The operator name gets a trailing space and is formatted into the message together with
        // the formatted cost.
        final String message = String.format(getResources().getString(
                isRental ? R.string.mts_account_charge_rent : R.string.mts_account_charge_purchase),
                getResources().getString(R.string.operator_mts) + " ", mRent.getFormattedCost(getActivity()));
        Analytics.sendAction(
                "movie",
                String.format(
                        "button/%s_%s/confirm", mRent.getKind(), mRent.getContentQuality()),
                AnalyticsUtils.getContentName(mItem), 0L);
        // Focus is moved to the positive button after show(), so yes has focus when the dialog
        // opens.
        new AlertDialog.Builder(getActivity())
                .setMessage(message)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        // Only a yes shows loading and starts the purchase; a no only sends its
                        // analytics answer.
                        showLoading(true);
                        requestPurchase();
                        sendDialogAnswer(true);
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        sendDialogAnswer(false);
                    }
                })
                .show()
                .getButton(DialogInterface.BUTTON_POSITIVE)
                .requestFocus();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle args = getArguments();
        if (args != null) {
            mRent = args.getParcelable("rent");
            mItem = args.getParcelable("item");
            if ((mItem != null) && !TextUtils.isEmpty(mItem.getName()))
                getActivity().setTitle(mItem.getName());
        }
        // Only purchase status is handled here, since this page starts no subscription.
        setHandlePurchaseStatus(true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The message is set even without a rent, but the rows and the conditions line are added
        // only when a rent exists.
        mMessage.setText(R.string.choose_payment_method);

        if (mRent != null) {
            final LayoutInflater inflater = LayoutInflater.from(mOptionsContainer.getContext());
            final TextView codition = (TextView) inflater.inflate(R.layout.item_conditions, mContentContainer, false);
            // The conditions line is inserted at index 0, making it the first child of the content
            // container.
            mContentContainer.addView(codition, 0);

            final boolean isRental = mRent.getRentalPeriod() > 0;
            String type = null;
            // describeContents() of the item carries its content type
            switch (mItem != null ? mItem.describeContents() : 0) {
                case IBase.TYPE_MOVIE:
                    type = getResources().getString(R.string.movie);
                    break;
                case IBase.TYPE_SEASON:
                    type = getResources().getString(R.string.season);
                    break;
                case IBase.TYPE_SERIES:
                    type = getResources().getString(R.string.series);
                    break;
                default:
                    break;
            }

            // An unknown type or a missing item leaves the conditions line without text.
            if (!TextUtils.isEmpty(type)) {
                type = type.toLowerCase();
                // The rental period is divided by 24 in integer math, so 72 gives 3 and 30 gives
                // 1; the viewing period is used unchanged.
                codition.setText(isRental ?
                        String.format(getResources().getString(R.string.rent_for_period_details), type, mRent.getRentalPeriod() / 24, mRent.getViewingPeriod()) :
                        String.format(getResources().getString(R.string.unlimited_purchase_details), type));
            }

            // The rows are added in a fixed order of billing, card and mobile, whatever order the
            // rent's list has.
            final List<PaymentMethod> methods = mRent.getPaymentMethodsEnum();

            if (methods.contains(PaymentMethod.BILLING))
                addElement(inflater, R.drawable.ic_payment_mts_account, R.string.payment_mts_account, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AnalyticsUtils.sendRentPaymentVariant(mRent, "billing");
                        onConfirmPurchase();
                    }
                });

            if (methods.contains(PaymentMethod.CARD))
                addElement(inflater, R.drawable.ic_payment_card, R.string.payment_card, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AnalyticsUtils.sendRentPaymentVariant(mRent, "card");
                        // Loading starts here and stops in onLoadFinished when the CARDS result
                        // arrives.
                        onStartLoading();
                        loadCards();
                    }
                });

            if (methods.contains(PaymentMethod.MOBILE))
                addElement(inflater, R.drawable.ic_payment_sms, R.string.payment_sms, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Mobile payment moves to the operator chooser with the same item and
                        // rent.
                        FragmentPaymentOperators.show(mItem, mRent);
                    }
                });

            setLoadingMessage(getResources().getString(R.string.payment_in_progress));

            sendStartAnalytics();
        }
    }

    @Override
    public void onLoadFinished(Loader<Bundle> loader, Bundle data) {
        // A null result is not handled here and is only passed on to the base class.
        if ((data != null) && (loader.getId() == Loaders.CARDS)) {
            onStopLoading();
            mCards = data.getParcelableArrayList("items");
            // The next page opens after this callback returns; saved cards go to the chooser along
            // with the list so it does not load them again, while no cards or no items key go to
            // the new-card page.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if ((mCards != null) && !mCards.isEmpty())
                        FragmentPaymentCards.show(mItem, mRent, mCards);
                    else
                        FragmentPaymentNewCard.show(mRent, getPayableItem());
                }
            });
        }
        super.onLoadFinished(loader, data);
    }

    /**
     * Copies args into a new bundle for the intent; null args give an empty one.
     */
    public static void show(final Bundle args) {
        final Intent intent = new Intent("action_payment_methods");
        final Bundle bundle = new Bundle();
        if (args != null)
            bundle.putAll(args);
        intent.putExtras(bundle);
        TvLocalBroadcastManager.getInstance().sendBroadcast(intent);
    }

}
