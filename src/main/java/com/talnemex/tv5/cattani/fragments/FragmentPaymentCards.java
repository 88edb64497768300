/*
 * Lets the user pick a saved card to pay for a rental or a plan subscription. The card list comes
 * either from the "cards" argument or from the CARDS loader, and showData renders it as one row
 * per card. A tapped row starts a PURCHASE request when a rent is present, otherwise a SUBSCRIBE
 * request for the plan. An empty loaded list sends the user straight to the new-card page and
 * records that in mNewCardFragmentOpened, which is saved with the instance state so a recreated
 * fragment closes itself instead of loading again. Pages are opened by broadcasting
 * "action_payment_cards" through the local broadcast manager.
 */
package com.talnemex.tv5.cattani.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.loader.content.Loader;

import com.talnemex.libcommonutils.Analytics;
import com.talnemex.tv5.cattani.R;
import com.talnemex.tv5.cattani.actions.Loaders;
import com.talnemex.tv5.cattani.actions.ShowPage;
import com.talnemex.tv5.cattani.data.Card;
import com.talnemex.tv5.cattani.data.IContent;
import com.talnemex.tv5.cattani.data.Plan;
import com.talnemex.tv5.cattani.data.Rent;
import com.talnemex.tv5.data.BaseData;
import com.talnemex.utils.TvLocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

/**
 * фрагмент выбора карты для покупки и подписки
 */
public class FragmentPaymentCards extends FragmentPaymentBase {

    /**
     * Bundle key under which mNewCardFragmentOpened survives recreation of the fragment.
     */
    private static final String KEY_NEW_CARD_FRAGMENT_OPENED = "new_card_fragment_opened";

    /**
     * Rent being paid for; when set it wins over mPlan in every branch that chooses between
     * purchase and subscription.
     */
    private Rent mRent;
    private BaseData mItem;
    private Plan mPlan;
    /**
     * Null means not yet loaded and empty means the profile has no cards; showData treats these
     * two cases differently.
     */
    private List<Card> mCards;
    private View mNewCard;
    /**
     * Set once the new-card page has been opened because no cards exist; it blocks loadCards and
     * makes onCreate close this page.
     */
    private boolean mNewCardFragmentOpened;

    /**
     * загрузка привязанных карт
     */
    private void loadCards() {
        // Skipped after the new-card page was opened, because onCreate has already posted
        // closePage for that case.
        if (mNewCardFragmentOpened)
            return;
        onStartLoading();
        // restartLoader drops any earlier CARDS load and forceLoad starts a new one at once; the
        // result comes back in onLoadFinished.
        getLoaderManager().restartLoader(Loaders.CARDS, null, this).forceLoad();
    }

    /**
     * Builds the fragment with rent and item arguments only; the plan and cards keys stay absent,
     * so onCreate reads them as null and the cards get loaded.
     */
    public static FragmentPaymentCards newInstance(final Rent rent, final BaseData item) {
        final Bundle bundle = new Bundle();
        bundle.putParcelable("rent", rent);
        bundle.putParcelable("item", item);
        final FragmentPaymentCards instance = new FragmentPaymentCards();
        instance.setArguments(bundle);
        return instance;
    }

    private void requestPurchase(final String id) {
        final Bundle args = new Bundle();
        args.putParcelable("rent", mRent);
        // The payment method and card id are sent only when the rent lists payment methods; an
        // empty id sends no card_id key.
        if (mRent.getPaymentMethods() != null) {
            args.putString("payment_method", "card");
            if (!TextUtils.isEmpty(id))
                args.putString("card_id", id);
        }
        getLoaderManager().restartLoader(Loaders.PURCHASE, args, this).forceLoad();
    }

    private void requestSubscription(final String id) {
        final Bundle args = new Bundle();
        args.putParcelable("plan", mPlan);
        // Unlike a purchase, a subscription sends any non-empty card id whatever the plan's
        // payment methods are.
        if (!TextUtils.isEmpty(id))
            args.putString("card_id", id);
        getLoaderManager().restartLoader(Loaders.SUBSCRIBE, args, this).forceLoad();
    }

    /**
     * Opens this page with the cards already known, so onViewCreated skips loading; an empty list
     * leads straight to the new-card page.
     */
    public static void show(final BaseData item, final Rent rent, final ArrayList<Card> cards) {
        final Bundle bundle = new Bundle();
        bundle.putParcelable("rent", rent);
        bundle.putParcelable("item", item);
        bundle.putParcelableArrayList("cards", cards);
        show(bundle);
    }

    /**
     * Three states: a non-empty list shows the chooser rows and the new-card block, an empty list
     * opens the new-card page, and null (still loading) hides everything.
     */
    private void showData() {
        if ((mCards != null) && !mCards.isEmpty()) {
            mMessage.setVisibility(View.VISIBLE);
            mOptionsContainer.setVisibility(View.VISIBLE);
            mNewCard.setVisibility(View.VISIBLE);

            mMessage.setText(R.string.choose_card);
            final LayoutInflater inflater = LayoutInflater.from(mOptionsContainer.getContext());
            for (final Card card : mCards) {
                // Brand and last digits are joined with no separator between them.
                final String title = card.getBrand() + card.getLastDigits();
                addElement(inflater, R.drawable.ic_payment_card, title, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // onLoadFinished here only reads CARDS results, so the purchase or
                        // subscription result is passed on to the base class.
                        showLoading(true);
                        if (mRent != null)
                            requestPurchase(card.getId());
                        else if (mPlan != null)
                            requestSubscription(card.getId());
                    }
                });
            }
        } else if (mCards != null) {
            if (mRent != null) {
                // The flag is set before the page opens so that, if this fragment is recreated,
                // onCreate closes it instead of showing an empty chooser.
                mNewCardFragmentOpened = true;
                FragmentPaymentNewCard.show(mRent, getPayableItem());
            } else if (mPlan != null) {
                mNewCardFragmentOpened = true;
                FragmentPaymentNewCard.show(mPlan, getPayableItem());
            }
        } else {
            mMessage.setVisibility(View.GONE);
            mOptionsContainer.setVisibility(View.GONE);
            mNewCard.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the help text with the profile section name inside it and turns just that name into a
     * link that broadcasts the profile page action.
     */
    protected SpannableString createCardsManageMessage() {
        final String section = getString(R.string.profile_section);
        final String message = getString(R.string.cards_manage_help, section);
        final SpannableString spannable = new SpannableString(message);
        final ClickableSpan linkSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                sendLocalBroadcast(new Intent(ShowPage.PROFILE_ACTION));
            }
        };
        // The link range starts where the section name first appears in the formatted message and
        // spans its length.
        final int start = message.indexOf(section);
        spannable.setSpan(linkSpan, start, start + section.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannable;
    }

    @Override
    @Nullable
    public IContent getPayableItem() {
        // Returns the item only when it implements IContent, otherwise null.
        return mItem instanceof IContent ? ((IContent) mItem) : null;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle args = getArguments();
        if (args != null) {
            mRent = args.getParcelable("rent");
            mItem = args.getParcelable("item");
            mPlan = args.getParcelable("plan");
            mCards = args.getParcelableArrayList("cards");
            // The title prefers the item name; the plan name is used only when there is no item
            // with a non-empty name.
            if ((mItem != null) && !TextUtils.isEmpty(mItem.getName()))
                getActivity().setTitle(mItem.getName());
            else if (mPlan != null) {
                getActivity().setTitle(mPlan.getName());
            }
        }
        // Restores the flag so a recreated fragment knows the new-card page was already opened.
        if (savedInstanceState != null)
            mNewCardFragmentOpened = savedInstanceState.getBoolean(KEY_NEW_CARD_FRAGMENT_OPENED);
        // the new card page has already been opened from here, so leave this page
        if (mNewCardFragmentOpened) {
            // closePage is posted to the main looper instead of being called here, so it runs
            // after onCreate has returned.
            final Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    closePage();
                }
            });
        }
        // Both flags are set because this page can start either a purchase or a subscription.
        setHandlePurchaseStatus(true);
        setHandleSubscriptionStatus(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base view supplies mMessage, mOptionsContainer and mContentContainer, which the
        // lines below use.
        final View view = super.onCreateView(inflater, container, savedInstanceState);

        mMessage.setVisibility(View.GONE);
        mOptionsContainer.setVisibility(View.GONE);

        // The new-card block is inflated without attaching it and is then added to the content
        // container by hand.
        mNewCard = inflater.inflate(R.layout.item_new_card, mContentContainer, false);
        mNewCard.findViewById(R.id.icon).setVisibility(View.GONE);
        mContentContainer.addView(mNewCard);
        TextView cardsHelp = (TextView) mNewCard.findViewById(R.id.cards_help);
        cardsHelp.setMovementMethod(LinkMovementMethod.getInstance());
        cardsHelp.setText(createCardsManageMessage());
        TextView newCard = (TextView) mNewCard.findViewById(R.id.name);
        SpannableString string = new SpannableString(getResources().getString(R.string.use_new_card));
        // The whole label is one link; it opens the new-card page without setting
        // mNewCardFragmentOpened, so a recreated page is not closed.
        string.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                if (mRent != null)
                    FragmentPaymentNewCard.show(mRent, getPayableItem());
                else if (mPlan != null)
                    FragmentPaymentNewCard.show(mPlan, getPayableItem());
            }
        }, 0, string.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        newCard.setMovementMethod(LinkMovementMethod.getInstance());
        newCard.setText(string);
        // Hidden until showData finds at least one card.
        mNewCard.setVisibility(View.GONE);

        setLoadingMessage(getResources().getString(R.string.payment_in_progress));

        Analytics.sendView("cards_list");

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(KEY_NEW_CARD_FRAGMENT_OPENED, mNewCardFragmentOpened);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Cards given in the arguments are used as they are; only a missing list triggers a load.
        if (mCards == null)
            loadCards();
        // Called even while loading, so the null state hides the chooser until the result arrives.
        showData();
    }

    @Override
    public void onLoadFinished(Loader<Bundle> loader, Bundle data) {
        if (loader.getId() == Loaders.CARDS) {
            onStopLoading();
            // A missing items key yields null, which showData treats like still loading and so
            // hides the chooser.
            mCards = data.getParcelableArrayList("items");
            // showData runs later through mHandler, outside this loader callback.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    showData();
                }
            });
        }
        // Every result, CARDS included, is also passed on to the base class.
        super.onLoadFinished(loader, data);
    }

    /**
     * Copies the given arguments into a fresh bundle on the intent; null args send an empty
     * bundle.
     */
    public static void show(final Bundle args) {
        final Intent intent = new Intent("action_payment_cards");
        final Bundle bundle = new Bundle();
        if (args != null)
            bundle.putAll(args);
        intent.putExtras(bundle);
        TvLocalBroadcastManager.getInstance().sendBroadcast(intent);
    }

    /**
     * Plan-only variant: with no rent or cards in the arguments, the page loads the cards and
     * every choice becomes a subscription.
     */
    public static void show(final Plan plan) {
        final Intent intent = new Intent("action_payment_cards");
        final Bundle bundle = new Bundle();
        bundle.putParcelable("plan", plan);
        intent.putExtras(bundle);
        TvLocalBroadcastManager.getInstance().sendBroadcast(intent);
    }

}
