/*
 * Gathers plans into display groups, each with at most one active subscription, and rebuilds the
 * list a plan screen shows. groupPlans walks the plans in order, keys each by its group id or,
 * when that is empty, by its own id, attaches a plan that has a matching subscription as the
 * group's subscribed plan, and keeps other plans only when they are subscribable. Groups left
 * without plans are dropped. The group then answers display queries: the primary plan, the
 * cheapest plan and a status or price description.
 */
package com.talnemex.tv5.cattani.data;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.talnemex.baselib.parcelables.BaseParcelable;
import com.talnemex.tv5.cattani.R;
import com.talnemex.tv5.data.BaseItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds one group's plans plus the subscription found for it; the subscribed plan is also kept in
 * the plan list by setSubscription.
 */
public class PlansGroup extends BaseItem {
    public static final Parcelable.Creator<PlansGroup> CREATOR = new Parcelable.Creator<PlansGroup>() {
        @Override
        public PlansGroup createFromParcel(Parcel source) {
            return new PlansGroup(source);
        }

        @Override
        public PlansGroup[] newArray(int size) {
            return new PlansGroup[size];
        }
    };
    private String mGroupId;
    private ArrayList<Plan> mPlans;
    // Subscription of this group
    private Subscription mSubscription;
    // Plan for the subscription
    private Plan mSubscribedPlan;

    public PlansGroup(String groupId) {
        this.mGroupId = groupId;
        mPlans = new ArrayList<>();
    }

    /**
     * Reads in the same order writeToParcel writes, with the subscription and subscribed plan read
     * through the BaseParcelable item helpers that match the writer.
     */
    private PlansGroup(Parcel in) {
        super(in);
        mGroupId = in.readString();
        mPlans = in.createTypedArrayList(Plan.CREATOR);
        mSubscription = BaseParcelable.readParcelableItem(in, Subscription.CREATOR);
        mSubscribedPlan = BaseParcelable.readParcelableItem(in, Plan.CREATOR);
    }

    public void addPlan(Plan plan) {
        mPlans.add(plan);
    }

    public static ArrayList<PlansGroup> groupPlans(Collection<Plan> plans, Collection<Subscription> subscriptions) {
        final HashMap<String, Subscription> subsMap = Subscription.createSubsMap(subscriptions);
        // A LinkedHashMap keeps groups in the order their first plan appeared in the input.
        final LinkedHashMap<String, PlansGroup> plansGroupMap = new LinkedHashMap<>();
        for (Plan plan : plans) {
            String groupId = plan.getGroupId();
            if (TextUtils.isEmpty(groupId)) {
                // An ungrouped plan becomes a group of its own, keyed by its id.
                groupId = plan.getId();
            }
            PlansGroup plansGroup = plansGroupMap.get(groupId);
            if (plansGroup == null) {
                plansGroup = new PlansGroup(groupId);
                plansGroupMap.put(groupId, plansGroup);
            }
            // Subscription lookup is by plan id; when two plans of one group both match, the later
            // one replaces the group's subscription and subscribed plan, but both stay in its
            // list.
            final Subscription subscription = subsMap.get(plan.getId());
            if (subscription != null) {
                plansGroup.setSubscription(subscription, plan);
            } else if (plan.isSubscribable()) {
                plansGroup.addPlan(plan);
            }
        }
        // A group whose plans were all unsubscribed and not subscribable is created above but
        // filtered out here.
        return groupsWithPlans(plansGroupMap);
    }

    private static ArrayList<PlansGroup> groupsWithPlans(final Map<String, PlansGroup> subsMap) {
        final ArrayList<PlansGroup> plansGroups = new ArrayList<>();
        if (subsMap == null)
            return plansGroups;
        for (Map.Entry<String, PlansGroup> groupEntry : subsMap.entrySet()) {
            final PlansGroup group = groupEntry.getValue();
            if (group.hasPlans()) {
                plansGroups.add(group);
            }
        }
        return plansGroups;
    }

    private static List<Plan> plansWithoutPurchases(Collection<Plan> plans) {
        final List<Plan> result = new ArrayList<>();
        if (plans != null) {
            for (Plan plan : plans) {
                final String type = plan.getType();
                if (!TextUtils.equals(type, Plan.PLAN_TYPE_GATEWAY) &&
                        !TextUtils.equals(type, Plan.PLAN_TYPE_MOBILE) &&
                        !TextUtils.equals(type, Plan.PLAN_TYPE_CARD)) {
                    result.add(plan);
                }
            }
        }
        return result;
    }

    public Plan findPlan(String planId) {
        for (Plan plan : getPlans()) {
            if (TextUtils.equals(plan.getId(), planId))
                return plan;
        }
        return null;
    }

    public String getGroupId() {
        return mGroupId;
    }

    public String getMinCost() {
        Plan minCostPlan = getMinCostPlan();
        return minCostPlan == null ? "" : minCostPlan.getCostString();
    }

    /**
     * Uses a strict comparison, so among equal amounts the first plan in list order wins; an empty
     * list gives null, which getMinCost turns into an empty string.
     */
    public Plan getMinCostPlan() {
        Plan minPlan = null;
        for (Plan plan : mPlans) {
            if (minPlan == null || plan.getAmount() < minPlan.getAmount()) {
                minPlan = plan;
            }
        }
        return minPlan;
    }

    /**
     * A pending subscription shows the processing label and any other one shows subscribed;
     * without a subscription, several plans show a "from" price and a single plan shows its full
     * cost, which expects at least one plan to be present.
     */
    public String getPlanDescription(Context context) {
        if (getSubscription() != null) {
            if (getSubscription().isPending()) {
                return context.getString(R.string.processing);
            }
            return context.getString(R.string.subscribed);
        } else if (hasManyOptions()) {
            return context.getString(R.string.group_cost_from, getMinCost());
        } else {
            return getPrimaryPlan().getFormattedCostWithInterval(context);
        }
    }

    public ArrayList<Plan> getPlans() {
        return mPlans;
    }

    /**
     * Prefers the subscribed plan over list order, so a subscribed group always presents that plan
     * first.
     */
    public Plan getPrimaryPlan() {
        if (mSubscribedPlan != null)
            return mSubscribedPlan;
        if (mPlans != null && !mPlans.isEmpty())
            return mPlans.get(0);
        return null;
    }

    public Subscription getSubscription() {
        return mSubscription;
    }

    public boolean hasManyOptions() {
        return mPlans != null && mPlans.size() > 1;
    }

    public boolean hasPlans() {
        return mPlans != null && !mPlans.isEmpty();
    }

    /**
     * Get info about availability of subscription for the group of plans
     *
     * @return true if the group has a subscription
     */
    public boolean isSubscribed() {
        return mSubscription != null;
    }

    /**
     * Also adds the plan to the list, so hasPlans() is true for a subscribed group even when the
     * plan itself is not subscribable.
     */
    public void setSubscription(Subscription subscription, Plan plan) {
        mSubscribedPlan = plan;
        mSubscription = subscription;
        if (plan != null) {
            addPlan(plan);
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(mGroupId);
        dest.writeTypedList(mPlans);
        BaseParcelable.writeParcelableItem(mSubscription, flags, dest);
        BaseParcelable.writeParcelableItem(mSubscribedPlan, flags, dest);
    }
}
