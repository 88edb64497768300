/*
 * Builds the detail page for one rated content item: titles, a compact info line, genres, people,
 * description, a user rating bar and a block of rent, purchase or subscription offers. Content,
 * rents, plans, subscriptions and the current purchase are read from the fragment arguments in
 * onCreate, and a saved purchase replaces the argument value. createView then builds the whole
 * layout from these fields, and on phones it runs again whenever the configuration changes. Offer
 * rows either send a plan-details local broadcast or go through authorization, a rent check and a
 * test-player dialog before the payment-methods screen opens. A local broadcast receiver reveals
 * the vote offer while a view exists.
 */
package com.talnemex.tv5.cattani.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.norvolin.tv.vote.UserVoteHelper;
import com.talnemex.baselib.mediacontent.CertificationRating;
import com.talnemex.baselib.mediacontent.IBase;
import com.talnemex.baselib.mediacontent.Rating;
import com.talnemex.tv5.cattani.AuthManager;
import com.talnemex.tv5.cattani.ConfigManager;
import com.talnemex.tv5.cattani.R;
import com.talnemex.tv5.cattani.auth.UserAuthProvider;
import com.talnemex.tv5.cattani.data.BaseDataRated;
import com.talnemex.tv5.cattani.data.Episode;
import com.talnemex.tv5.cattani.data.MetaInfo;
import com.talnemex.tv5.cattani.data.Movie;
import com.talnemex.tv5.cattani.data.Plan;
import com.talnemex.tv5.cattani.data.PlansGroup;
import com.talnemex.tv5.cattani.data.Purchase;
import com.talnemex.tv5.cattani.data.Rent;
import com.talnemex.tv5.cattani.data.Subscription;
import com.talnemex.tv5.cattani.dialog.DialogTestPlayer;
import com.talnemex.tv5.cattani.dialog.LoginFullscreen;
import com.talnemex.tv5.cattani.utils.AppIndexingBehavior;
import com.talnemex.tv5.cattani.utils.ClickThroughToPlayerFragment;
import com.talnemex.tv5.cattani.utils.PlanHelper;
import com.talnemex.tv5.cattani.utils.PlayerDetailsUtils;
import com.talnemex.tv5.cattani.utils.ScrollViewTouchListener;
import com.talnemex.tv5.cattani.utils.VoteOffer;
import com.talnemex.tv5.data.BaseData;
import com.talnemex.tv5.fragment.BasePageFragment;
import com.talnemex.tv5.utils.DateUtils;
import com.talnemex.utils.LogErrorSubscriber;
import com.talnemex.utils.TvLocalBroadcastManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class FragmentDetails extends BasePageFragment implements ClickThroughToPlayerFragment {
    /**
     * Created on the first rate tap and reused for every later tap, so its id and content type
     * come from that first creation.
     */
    private DialogRate mDialogRate;
    /**
     * Dereferenced by createView without a null check, so the "item" argument must be present.
     */
    private BaseDataRated mItem;
    /**
     * Parent content whose description is shown when mItem has none.
     */
    private BaseDataRated mSeries;
    /**
     * Sorted with Rent.COMPARATOR in onCreate, so rent rows are added in that order; null means
     * the rents have not been supplied.
     */
    private List<Rent> mRents;
    private List<Subscription> mSubscriptions;
    private List<Plan> mPlans;
    /**
     * The only field written to the instance state; the other fields are read again from the
     * arguments after recreation.
     */
    private Purchase mCurrentPurchase;
    /**
     * Kept from onCreateView so onConfigurationChanged can rebuild the layout and addRent can get
     * a context for cost formatting.
     */
    private LayoutInflater mInflater;
    private View mRentLoading;
    private ViewGroup mRentContainer;
    /**
     * Set to null in onDestroyView so the vote broadcast is ignored while there is no view.
     */
    private VoteOffer mVoteOffer;
    /**
     * createView hands the value held at that moment to the ScrollViewTouchListener, so a later
     * change only takes effect on the next rebuild.
     */
    PlayerTouchReceivingFragment mPlayerTouchCallback;

    /**
     * Inflates one name/value row and appends it to the container; a null or empty value adds no
     * row at all, so missing directors or actors leave no blank line.
     */
    protected static void addDetail(final ViewGroup container, final LayoutInflater inflater, final String name, final String value) {
        if (TextUtils.isEmpty(value)) {
            return;
        }

        final View view = inflater.inflate(R.layout.item_details, container, false);
        final TextView tvName = (TextView) view.findViewById(R.id.name);
        final TextView tvValue = (TextView) view.findViewById(R.id.value);

        tvName.setText(name);
        tvValue.setText(value);

        container.addView(view);
    }

    /**
     * Resolves the label through the inflater's context, then applies the same empty-value rule.
     */
    protected static void addDetail(final ViewGroup container, final LayoutInflater inflater, final int resIdName, final String value) {
        addDetail(container, inflater, inflater.getContext().getString(resIdName), value);
    }

    @Override
    protected void initPageBehaviors(List<PageBehavior> behaviors) {
        super.initPageBehaviors(behaviors);

        // The indexing behavior is appended after the base behaviors, so it comes last in the
        // list.
        behaviors.add(new AppIndexingBehavior());
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Tablets keep their current view; phones rebuild it so the layout for the new
        // configuration is inflated.
        if (!isTablet()) {
            final ViewGroup root = (ViewGroup) getView();

            if (root != null) {
                // The state is saved before removeAllViews because the old views hold it;
                // restoring it into the new hierarchy matches views by id, so state such as scroll
                // position carries over.
                final SparseArray<Parcelable> states = new SparseArray<Parcelable>();
                root.saveHierarchyState(states);
                root.removeAllViews();
                // Uses the inflater kept in onCreateView, so this path relies on the view having
                // been created once.
                root.addView(createView(mInflater, root));
                root.restoreHierarchyState(states);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Bundle args = getArguments();
        if (args != null) {
            mItem = args.getParcelable("item");
            mSeries = args.getParcelable("series");
            mRents = args.getParcelableArrayList("rents");
            if (mRents != null) {
                Collections.sort(mRents, Rent.COMPARATOR);
            }
            mPlans = args.getParcelableArrayList("plans");
            mSubscriptions = args.getParcelableArrayList("subscriptions");
            mCurrentPurchase = args.getParcelable("purchased");
        }

        if (savedInstanceState != null) {
            // The saved purchase overwrites the one from the arguments, even when the saved value
            // is null.
            mCurrentPurchase = savedInstanceState.getParcelable("purchased");
        }

        // Reacts to the vote action only while a view exists; without one it returns before
        // telling UserVoteHelper, so the notification is not counted as shown.
        registerLocal(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (mVoteOffer == null) {
                    return;
                }

                mVoteOffer.showAnimated();
                UserVoteHelper.getInstance().onVoteNotificationShown();
            }
        }, new IntentFilter("UserVoteHelper.action_show_vote_for_us"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mInflater = inflater;

        return createView(inflater, container);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        mVoteOffer = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only the purchase is kept; rents, plans and subscriptions come back from the arguments.
        outState.putParcelable("purchased", mCurrentPurchase);
    }

    @Override
    public void setPlayerTouchCallback(PlayerTouchReceivingFragment playerTouchCallback) {
        mPlayerTouchCallback = playerTouchCallback;
    }

    /**
     * Inflates a fresh layout and fills every view from the fields, so calling it again, as
     * onConfigurationChanged does, yields a complete page.
     */
    private View createView(final LayoutInflater inflater, final ViewGroup container) {
        final View view = inflater.inflate(R.layout.fragment_movie_details, container, false);
        final TextView tvMovieName = (TextView) view.findViewById(R.id.name);
        final TextView tvOriginalMovieName = (TextView) view.findViewById(R.id.original_name);
        final TextView tvCertificateTag = (TextView) view.findViewById(R.id.certificate_tag);
        final TextView tvMoviePrismInfo = (TextView) view.findViewById(R.id.fast_details);
        final TextView tvGenres = (TextView) view.findViewById(R.id.genres);
        final TextView tvDescription = (TextView) view.findViewById(R.id.description);
        final RatingBar rating = (RatingBar) view.findViewById(R.id.rating_bar);
        mRentLoading = view.findViewById(R.id.rent_loading);
        mRentContainer = (ViewGroup) view.findViewById(R.id.rent_container);
        mVoteOffer = (VoteOffer) view.findViewById(R.id.vote_offer);
        // Resource flag that switches the whole offers block on or off.
        final boolean purchasesOn = inflater.getContext().getResources().getBoolean(R.bool.purchases_on);
        // 102 is the movie content type
        if (purchasesOn && mItem.describeContents() == IBase.TYPE_MOVIE && mRents == null && mSubscriptions == null) {
            // Null lists mean the offers have not been supplied yet, so a movie shows the spinner;
            // an empty list counts as supplied and hides it.
            showRentLoading(true);
        } else {
            showRentLoading(false);
        }
        final TextView tvVotes = (TextView) view.findViewById(R.id.total_votes);
        final View aspectView = view.findViewById(R.id.aspect_view);

        if (!purchasesOn) {
            // showRentLoading leaves the container visible when purchases are off, so it is hidden
            // here after that call.
            mRentContainer.setVisibility(View.GONE);
        }

        // update player offset on phones.
        if (!isTablet()) {
            // Phones only: shifts the layout by a landscape offset through the aspect view.
            PlayerDetailsUtils.updatePlayerOffset(getActivity(), aspectView, R.dimen.player_info_landscape_offset);
        }

        tvMovieName.setText(mItem.getName());

        // Genres from the item win; meta-info genres are used further down only when these are
        // empty.
        final String item_genres = mItem.getPrintableGenres();
        if (!TextUtils.isEmpty(item_genres)) {
            tvGenres.setText(item_genres);
            tvGenres.setVisibility(View.VISIBLE);
        }

        final MetaInfo metaInfo = mItem.getMetaInfo();
        final List<? extends CertificationRating> listCertificationRating = mItem.getCertificationRatings();
        // Without meta info only a movie gets an original name and year; other content types show
        // the name alone.
        if (metaInfo == null || MetaInfo.EMPTY.equals(metaInfo)) {
            if (mItem.describeContents() == IBase.TYPE_MOVIE) {
                final Movie item = (Movie) mItem;
                final String originalName = item.getOriginalName();
                // The original name is shown only when it is non-empty and differs from the
                // displayed name.
                if (!TextUtils.isEmpty(originalName) && !originalName.equals(mItem.getName())) {
                    tvOriginalMovieName.setText(originalName);
                    tvOriginalMovieName.setVisibility(View.VISIBLE);
                }
                final String year = item.getYear();
                if (!TextUtils.isEmpty(year)) {
                    tvMoviePrismInfo.setText(year);
                    tvMoviePrismInfo.setVisibility(View.VISIBLE);
                }
            }
        } else {
            final String originalName = metaInfo.getOriginalTitle();
            if (!TextUtils.isEmpty(originalName) && !originalName.equals(mItem.getName())) {
                tvOriginalMovieName.setText(originalName);
                tvOriginalMovieName.setVisibility(View.VISIBLE);
            }

            // Collects year, countries, studios, the first certification tag and ratings, each
            // part after the year prefixed by a comma and space; e.g. year "2010", countries
            // "France" and one rating of "7.5" give "2010, France, <label>: 7.5".
            final StringBuilder builder = new StringBuilder();

            if (!TextUtils.isEmpty(metaInfo.getYear())) {
                builder.append(metaInfo.getYear());
            }
            if (!TextUtils.isEmpty(metaInfo.getPrintableCountries())) {
                builder.append(", ");
                builder.append(metaInfo.getPrintableCountries());
            }
            if (!TextUtils.isEmpty(metaInfo.getPrintableStudios())) {
                builder.append(", ");
                builder.append(metaInfo.getPrintableStudios());
            }

            // Only the first certification rating's tag is used; the list itself is expected to be
            // non-null.
            if (!listCertificationRating.isEmpty() && !TextUtils.isEmpty(listCertificationRating.get(0).getTag())) {
                builder.append(", ").append(listCertificationRating.get(0).getTag());
            }

            // Two fixed keys are looked up in this order; a missing key yields null, which
            // addRating skips.
            final Map<String, Rating> ratings = mItem.getRatings();
            addRating(builder, ratings.get("imdb"));
            addRating(builder, ratings.get("kinopoisk"));

            // The info line stays hidden when every part was empty.
            if (!TextUtils.isEmpty(builder)) {
                tvMoviePrismInfo.setText(builder);
                tvMoviePrismInfo.setVisibility(View.VISIBLE);
            }

            if (TextUtils.isEmpty(item_genres)) {
                final String genres = metaInfo.getPrintableGenres();
                if (!TextUtils.isEmpty(genres)) {
                    tvGenres.setText(genres);
                    tvGenres.setVisibility(View.VISIBLE);
                }
            }

            final ViewGroup detailsContainer = (ViewGroup) view.findViewById(R.id.details_container);
            // Not every layout has this container; it is emptied first, and the directors label is
            // picked as a plural by the number of directors.
            if (detailsContainer != null) {
                detailsContainer.removeAllViews();
                addDetail(detailsContainer, inflater, getResources().getQuantityString(R.plurals.directors, metaInfo.getDirectors().size()), metaInfo.getPrintableDirectors());
                addDetail(detailsContainer, inflater, R.string.actors, metaInfo.getPrintableActors());
            }
        }

        // Rents take priority over plan offers; both later branches call createPlanViews, which
        // itself decides between an active-subscription row and the plan list.
        if (purchasesOn) {
            if (mRents != null && !mRents.isEmpty()) {
                createRentViews(inflater);
            } else if (mSubscriptions != null && !mSubscriptions.isEmpty()) {
                createPlanViews(inflater);
            } else if (mPlans != null && !mPlans.isEmpty()) {
                createPlanViews(inflater);
            }
        }

        // Falls back to the series description when the item has none; an empty result hides the
        // view.
        final String description = getDescription(mItem, mSeries);
        tvDescription.setText(description);

        if (TextUtils.isEmpty(description)) {
            tvDescription.setVisibility(View.GONE);
        } else {
            tvDescription.setVisibility(View.VISIBLE);
        }

        // A negative vote count hides the whole rating block, while zero still shows "(0)" and the
        // bar.
        final int votes = mItem.getRating().getTotalVotes();

        if (votes >= 0) {
            tvVotes.setText(String.format("(%d)", votes));
            rating.setRating(mItem.getRating().getRate());
            // Returning true consumes every touch, so the bar cannot be changed by dragging; only
            // the finger lift opens the login screen or the rate dialog.
            rating.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        if (!AuthManager.getInstance().isAuthorized()) {
                            LoginFullscreen.show();
                        } else {
                            showRateDialog();
                        }
                    }
                    return true;
                }
            });
        } else {
            View ratingContainer = view.findViewById(R.id.rating_container);
            if (ratingContainer != null) {
                ratingContainer.setVisibility(View.GONE);
            }
        }

        // Touches on the aspect view go to ScrollViewTouchListener along with the player callback.
        aspectView.setOnTouchListener(new ScrollViewTouchListener(getActivity(), aspectView,
                view, view, mPlayerTouchCallback));
        return view;
    }

    /**
     * Returns the content's description, else the parent's, else ""; e.g. an episode with an empty
     * description and a series described as "X" gives "X", and null content with a null parent
     * gives "".
     */
    private String getDescription(final BaseData content, final BaseData parent) {
        final String description = content == null ? "" : content.getDescription();
        return TextUtils.isEmpty(description) ?
                parent != null ? parent.getDescription() : ""
                : description;
    }

    /**
     * Appends ", <label>: <value>" for a non-null rating; only one source string is checked, so
     * every other source gets the second label.
     */
    private void addRating(final StringBuilder builder, final Rating rating) {
        if (rating != null) {
            final int resIdRating = "kinopoisk".equals(rating.getSource()) ? R.string.kinopoisk : R.string.imdb;
            builder.append(", ").append(String.format("%s: %s", getResources().getString(resIdRating), rating.getValue()));
        }
    }

    private void showRateDialog() {
        final String id;
        final int contentType;
        // episodes are rated as their series (105 = episode, 103 = series)
        if (mItem.describeContents() == IBase.TYPE_EPISODE) {
            id = ((Episode) mItem).getSeriesId();
            contentType = IBase.TYPE_SERIES;
        } else {
            id = mItem.getId();
            contentType = mItem.describeContents();
        }

        // The dialog is kept in a field and reused, so repeated taps show the same instance under
        // the same tag.
        if (mDialogRate == null) {
            mDialogRate = DialogRate.newInstance(id, contentType);
        }
        mDialogRate.show(getChildFragmentManager(), "dialog_rate");
    }

    /**
     * Lists the rent offers around the current rent, which counts only while the purchase is
     * processing or available; a current rent with a positive rental period is a limited rent.
     */
    private void createRentViews(final LayoutInflater inflater) {
        if (mRents == null) return;

        Rent currentRent = null;
        if (mCurrentPurchase != null && mCurrentPurchase.isStateProcessingOrAvailable()) {
            currentRent = mCurrentPurchase.getRent();
        }
        final boolean hasLimitedPurchaseRent = currentRent != null && currentRent.getRentalPeriod() > 0;

        mRentContainer.removeAllViews();

        // The current rent row comes first in the container.
        if (currentRent != null) {
            createCurrentRentView(inflater);
        }

        // An owned unlimited purchase shows only its own row; a limited rent also lists other
        // offers, and with no current rent every offer is listed.
        if (currentRent == null || hasLimitedPurchaseRent) {
            for (int i = 0; i < mRents.size(); i++) {
                final Rent rent = mRents.get(i);
                if (rent == null) {
                    continue;
                }

                // Offers with a negative amount are never shown.
                if (rent.getAmount() < 0) {
                    continue;
                }

                // A rental period of zero or less marks an outright purchase, which is hidden
                // while a limited rent is active; e.g. rents [48-hour rent, purchase] with an
                // active limited rent give the current row plus the 48-hour row.
                final boolean isPurchase = rent.getRentalPeriod() <= 0;
                if (hasLimitedPurchaseRent && isPurchase) {
                    continue;
                }

                addRent(inflater, rent);
            }
        }

        // addRent hides each row's bottom separator, so only the last row in the container gets
        // one here.
        final int count = mRentContainer.getChildCount();
        if (count > 0) {
            final View rentView = mRentContainer.getChildAt(count - 1);
            View bottomSeparator = rentView.findViewById(R.id.bottom_separator);
            if (bottomSeparator != null) {
                bottomSeparator.setVisibility(View.VISIBLE);
            }
        }
    }

    private void createPlanViews(final LayoutInflater inflater) {
        // A subscription covering any of the item's plan ids replaces the whole plan list with one
        // message row.
        final boolean hasActiveSubscription = PlanHelper.hasActiveSubscription(mSubscriptions, PlanHelper.getItemPlanIds(mItem));
        if (hasActiveSubscription) {
            createCurrentSubscriptionView(inflater);
        } else if (mPlans != null && !mPlans.isEmpty()) {
            // Plans are grouped with the subscriptions; the header is added before the group rows.
            final ArrayList<PlansGroup> groups = PlansGroup.groupPlans(mPlans, mSubscriptions);

            createAvailableBySubscriptionHeader(inflater);

            for (int i = 0; i < groups.size(); i++) {
                final PlansGroup group = groups.get(i);

                // Subscribed groups, groups with several options and single plans each use their
                // own row layout.
                final int id = group.isSubscribed()
                        ? R.layout.item_subscribed
                        : group.hasManyOptions() ? R.layout.item_plans_group : R.layout.item_plan;
                final View rentView = inflater.inflate(id, mRentContainer, false);
                final TextView name = (TextView) rentView.findViewById(R.id.name);
                final TextView info = (TextView) rentView.findViewById(R.id.info);
                final View container = rentView.findViewById(R.id.container_main);
                if (container != null) {
                    // Only the horizontal padding is cleared; top and bottom padding stay as
                    // inflated.
                    container.setPadding(0, container.getPaddingTop(), 0, container.getPaddingBottom());
                }

                name.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_small));

                // Only the first group row gets a top separator, while every row gets a bottom
                // one.
                if (i == 0) {
                    View topSeparator = rentView.findViewById(R.id.top_separator);
                    if (topSeparator != null) {
                        topSeparator.setVisibility(View.VISIBLE);
                    }
                }

                View bottomSeparator = rentView.findViewById(R.id.bottom_separator);
                if (bottomSeparator != null) {
                    bottomSeparator.setVisibility(View.VISIBLE);
                }

                mRentContainer.addView(rentView);
                name.setText(group.getPrimaryPlan().getName());
                info.setText(getInfoText(group));

                // Sends a local broadcast carrying the group and the item; the same listener is
                // shared by the row and its cost view.
                final View.OnClickListener openPlanDetails = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final Intent intent = new Intent("action_plan_details");
                        intent.putExtra("item", group);
                        intent.putExtra("purchase", mItem);

                        TvLocalBroadcastManager.getInstance().sendBroadcast(intent);
                    }
                };

                // A subscribed row shows "processing" for a pending subscription, otherwise
                // "subscribed", and the whole row opens the details.
                if (group.isSubscribed()) {
                    final TextView state = (TextView) rentView.findViewById(R.id.state);
                    final Subscription subscription = group.getSubscription();
                    if (subscription != null
                            && subscription.getSubscriptionState() == Subscription.SubscriptionState.PENDING) {
                        state.setText(R.string.processing);
                    } else {
                        state.setText(R.string.subscribed);
                    }
                    rentView.setOnClickListener(openPlanDetails);
                } else if (group.hasManyOptions()) {
                    final TextView cost = (TextView) rentView.findViewById(R.id.cost);
                    cost.setText(cost.getContext().getString(R.string.group_cost_from, group.getMinCost()));
                    rentView.setOnClickListener(openPlanDetails);
                    cost.setOnClickListener(openPlanDetails);
                } else {
                    final TextView cost = (TextView) rentView.findViewById(R.id.cost);
                    cost.setText(group.getPrimaryPlan().getFormattedCostWithInterval(cost.getContext()));
                    cost.setOnClickListener(openPlanDetails);
                }
            }
        }
    }

    /**
     * Picks the row's second line: a prompt to choose a payment method when there are several
     * options, else the plan's own type description, else a string mapped from the type.
     */
    private String getInfoText(PlansGroup plansGroup) {
        final Plan plan = plansGroup.getPrimaryPlan();
        if (plansGroup.hasManyOptions()) {
            return getString(R.string.select_payment_method);
        } else if (!TextUtils.isEmpty(plan.getTypeDescription())) {
            return plan.getTypeDescription();
        } else {
            final int stringId;
            // Several type spellings share one string, e.g. "cards" gives the same text as "card";
            // any unlisted type falls back to the generic payment string.
            switch (plan.getType()) {
                case "card":
                case "cards":
                    stringId = R.string.payment_card;
                    break;
                case "base":
                case "basic":
                case "billing":
                    stringId = R.string.payment_mts_account;
                    break;
                case "mobile":
                    stringId = R.string.payment_sms;
                    break;
                case "mgts_integration":
                    stringId = R.string.payment_mgts;
                    break;
                case "cabel_tv":
                    stringId = R.string.payment_cable_tv;
                    break;
                default:
                    stringId = R.string.payment;
                    break;
            }

            return getString(stringId);
        }
    }

    /**
     * Reuses the rent row layout with cost and comment hidden, showing only an
     * available-by-subscription message.
     */
    private void createCurrentSubscriptionView(final LayoutInflater inflater) {
        final View rentView = inflater.inflate(R.layout.item_details_rent, mRentContainer, false);
        mRentContainer.addView(rentView);

        TextView action = (TextView) rentView.findViewById(R.id.action);
        TextView cost = (TextView) rentView.findViewById(R.id.cost);
        TextView comment = (TextView) rentView.findViewById(R.id.comment);

        cost.setVisibility(View.GONE);
        comment.setVisibility(View.GONE);

        action.setText(R.string.movie_available_by_subscription);
    }

    private void createCurrentRentView(final LayoutInflater inflater) {

        // Repeats the checks in createRentViews, so a direct call with no processing or available
        // rent adds nothing.
        if (mCurrentPurchase == null || mCurrentPurchase.getRent() == null
                || !mCurrentPurchase.isStateProcessingOrAvailable()) {
            return;
        }

        final Rent rent = mCurrentPurchase.getRent();

        final View rentView = inflater.inflate(R.layout.item_details_rent, mRentContainer, false);
        mRentContainer.addView(rentView);

        TextView action = (TextView) rentView.findViewById(R.id.action);
        TextView cost = (TextView) rentView.findViewById(R.id.cost);
        TextView comment = (TextView) rentView.findViewById(R.id.comment);

        cost.setVisibility(View.GONE);
        comment.setVisibility(View.GONE);

        final Purchase.PurchaseState purchaseState = mCurrentPurchase.getPurchaseState();

        // A purchased or activated unlimited rent shows the bought text; a limited one shows the
        // time left until expiration.
        if (purchaseState == Purchase.PurchaseState.PURCHASED) {
            if (rent.isUnlimited()) {
                action.setText(R.string.movie_bought);
            } else {
                // Remaining time in whole seconds, e.g. an expiration two hours ahead gives 7200,
                // passed as an int to DateUtils.getTime.
                final long seconds = (mCurrentPurchase.getExpirationDate().getTime() - System.currentTimeMillis()) / 1000;
                final String time = DateUtils.getTime((int) seconds);
                action.setText(String.format(getResources().getString(R.string.movie_rented), time));
            }
        } else if (purchaseState == Purchase.PurchaseState.ACTIVATED) {
            if (rent.isUnlimited()) {
                action.setText(R.string.movie_bought);
            } else {
                // Hours left, truncated by integer division: 5,400,000 ms, or 1.5 hours, gives 1.
                final long millis = mCurrentPurchase.getExpirationDate().getTime() - System.currentTimeMillis();
                action.setText(String.format(getResources().getString(R.string.movie_rented_activated_limited), millis / 3600000));
            }
        } else if (purchaseState == Purchase.PurchaseState.PROCESSING) {
            // Processing joins the rent-requested or purchase-requested text, chosen by rental
            // period, to the being-handled text with a space; other states leave the action text
            // as inflated.
            action.setText(getResources().getString(rent.getRentalPeriod() > 0 ? R.string.movie_rent_requested : R.string.movie_purchase_requested) + " " +
                    getResources().getString(R.string.request_being_handled));
        }

        final View bottomSeparator = rentView.findViewById(R.id.bottom_separator);
        // The separator shows only when the list holds exactly one rent and its id equals the
        // current rent's id; mRents is non-null on the path through createRentViews.
        if (mRents.size() == 1 && mRents.get(0) != null && TextUtils.equals(mRents.get(0).getId(), rent.getId())) {
            bottomSeparator.setVisibility(View.VISIBLE);
        } else {
            bottomSeparator.setVisibility(View.GONE);
        }
    }

    /**
     * Adds one offer row tagged with the rent id; the action reads like "rent (HD)" or "purchase
     * (SD)" from resources.
     */
    private void addRent(final LayoutInflater inflater, final Rent rent) {
        final View rentView = inflater.inflate(R.layout.item_details_rent, mRentContainer, false);
        rentView.setTag(rent.getId());

        final TextView action = (TextView) rentView.findViewById(R.id.action);
        final TextView comment = (TextView) rentView.findViewById(R.id.comment);

        // Limited-ness comes from the rental period, while the comment shows the viewing period as
        // its number.
        final boolean isLimited = rent.getRentalPeriod() > 0;
        action.setText(String.format("%s (%s)", getResources().getString(isLimited ? R.string.rent : R.string.purchase),
                getResources().getString(rent.isHD() ? R.string.hd : R.string.sd)));

        final int duration = rent.getViewingPeriod();

        comment.setText(isLimited ?
                String.format(getResources().getString(R.string.rent_for_period), duration)
                : getResources().getString(R.string.unlimited_purchase));

        final TextView cost = (TextView) rentView.findViewById(R.id.cost);

        // INVISIBLE hides the row spinner but keeps its space in the layout.
        rentView.findViewById(R.id.loading).setVisibility(View.INVISIBLE);

        if (cost != null) {
            cost.setText(rent.getFormattedCost(mInflater.getContext()));
            // Hands the auth provider a buy runnable, a fallback that opens the fullscreen login
            // with the rent in its arguments, and the same rent bundle; the provider decides which
            // runs.
            cost.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final Bundle args = new Bundle();
                    args.putParcelable("rent", rent);

                    final Runnable LoginFailed = new Runnable() {
                        @Override
                        public void run() {
                            final Bundle args = new Bundle();
                            args.putParcelable("rent", rent);
                            LoginFullscreen.show(args);
                        }
                    };
                    UserAuthProvider.getInstance()
                            .authorizeIfNeededOrRun(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            // The buy flow receives this fragment as the host for
                                            // the test-player dialog.
                                            tryBuyRent(mItem, rent, FragmentDetails.this);
                                        }

                                    }, LoginFailed, args);
                }
            });
        }

        final View bottomSeparator = rentView.findViewById(R.id.bottom_separator);
        if (bottomSeparator != null) {
            // Hidden on every row; createRentViews turns it back on for the last row.
            bottomSeparator.setVisibility(View.GONE);
        }

        mRentContainer.addView(rentView);
    }

    /**
     * Header row placed above the plan groups, telling that a subscription is needed.
     */
    private void createAvailableBySubscriptionHeader(final LayoutInflater inflater) {
        View headerView = inflater.inflate(R.layout.item_subscription_header, mRentContainer, false);

        mRentContainer.addView(headerView);

        TextView header = (TextView) headerView.findViewById(R.id.title);
        header.setText(R.string.movie_need_subscription);

    }


    /**
     * Static so it can run from any fragment: checkRent feeds the test-player dialog through
     * concatMap, and each true result opens the payment-methods screen for the item and rent; a
     * false result does nothing.
     */
    public static void tryBuyRent(BaseData item, final Rent rent, final Fragment fragment) {
        ConfigManager.getInstance().checkRent(rent)
                .concatMap(DialogTestPlayer.showTestPlayerDialog(fragment))
                .subscribe(new LogErrorSubscriber<Boolean>() {
                    @Override
                    public void onNext(final Boolean isDialogFail) {
                        if (isDialogFail) {
                            FragmentPaymentMethods.show(item, rent);
                        }
                    }
                });
    }

    /**
     * Does nothing before the view exists, since mRentLoading is still null; it reads resources
     * through getActivity, so the fragment must be attached.
     */
    public void showRentLoading(boolean isShow) {
        if (mRentLoading != null) {
            final boolean rents_on = getActivity().getResources().getBoolean(R.bool.purchases_on);
            // Spinner and container are mutually exclusive only with purchases on; with them off
            // the spinner is hidden and the container is shown.
            mRentLoading.setVisibility( isShow && rents_on ? View.VISIBLE : View.GONE);
            mRentContainer.setVisibility( isShow && rents_on ? View.GONE : View.VISIBLE);
        }
    }
}
