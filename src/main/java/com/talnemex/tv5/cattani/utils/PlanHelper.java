/*
 * Static helpers that link content and subscriptions through plan ids. One collects the plan ids
 * of a channel, movie or series. The other two decide whether any subscription in a list is ACTIVE
 * for one of a set of plans; the list-of-plans variant turns the plans into an id set and
 * delegates to the set variant.
 */
package com.talnemex.tv5.cattani.utils;

import com.talnemex.baselib.mediacontent.IBase;
import com.talnemex.tv5.cattani.data.Channel;
import com.talnemex.tv5.cattani.data.IContent;
import com.talnemex.tv5.cattani.data.Movie;
import com.talnemex.tv5.cattani.data.Plan;
import com.talnemex.tv5.cattani.data.Series;
import com.talnemex.tv5.cattani.data.Subscription;

import java.util.HashSet;
import java.util.List;

public class PlanHelper {

    /**
     * Returns a new set copied from the content's plan id list, so duplicate ids collapse. Any
     * other content type yields an empty set.
     */
    public static HashSet<String> getItemPlanIds(IContent data) {
        HashSet<String> planIds;
        // content type codes: 101 channel, 102 movie, 103 series
        switch (data.describeContents()) {
            case IBase.TYPE_CHANNEL:
                planIds = new HashSet<>(((Channel) data).getPlanIds());
                break;
            case IBase.TYPE_MOVIE:
                planIds = new HashSet<>(((Movie) data).getPlanIds());
                break;
            case IBase.TYPE_SERIES:
                planIds = new HashSet<>(((Series) data).getPlanIds());
                break;
            default:
                planIds = new HashSet<>();
                break;
        }
        return planIds;
    }

    public static boolean hasActiveSubscription(List<Subscription> subscriptions, List<Plan> plans) {
        // A null plan list gives false at once. A null subscription list is left to the set
        // variant, which also returns false for it.
        if (plans == null) {
            return false;
        }
        HashSet<String> planIds = new HashSet<>();
        for(Plan plan:plans){ planIds.add(plan.getId()); }
        return hasActiveSubscription(subscriptions, planIds);
    }

    public static boolean hasActiveSubscription(List<Subscription> subscriptions, HashSet<String> planIds) {
        // planIds must be non-null. Null or empty subscriptions and an empty id set give false.
        if (subscriptions != null && !subscriptions.isEmpty() && !planIds.isEmpty()) {
            for (Subscription subscription : subscriptions) {
                // Only the ACTIVE state counts. For example, a PENDING subscription to plan "a",
                // checked against ids {a}, returns false.
                if (planIds.contains(subscription.getPlanId())
                        && subscription.getSubscriptionState() == Subscription.SubscriptionState.ACTIVE) {
                    return true;
                }
            }
        }
        return false;
    }
}
