/*
 * Builds a loader that runs three requests, for one content item, for the subscriptions and for
 * all plans, and merges their results into one bundle. createLoader resolves the id from the
 * "item" argument, then adds each task with a merger that copies its part into the total result.
 * The plans merger also filters all plans down to those whose ids PlanHelper reports for the item,
 * storing them under ITEM_PLANS, which relies on the item already being in the total result.
 */
package com.talnemex.tv5.cattani.loaders.creators;

import android.content.Context;
import android.os.Bundle;

import androidx.loader.content.Loader;

import com.talnemex.baselib.mediacontent.IBase;
import com.talnemex.tv5.cattani.R;
import com.talnemex.tv5.cattani.data.Channel;
import com.talnemex.tv5.cattani.data.Episode;
import com.talnemex.tv5.cattani.data.IContent;
import com.talnemex.tv5.cattani.data.Movie;
import com.talnemex.tv5.cattani.data.Plan;
import com.talnemex.tv5.cattani.data.Series;
import com.talnemex.tv5.cattani.data.Subscription;
import com.talnemex.tv5.cattani.utils.PlanHelper;
import com.talnemex.tv5.cattani.utils.TaskUtils;
import com.talnemex.tv5.loaders.ILoaderCreator;
import com.talnemex.tv5.loaders.LoaderTask;
import com.talnemex.tv5.loaders.ResourceUrlProvider;
import com.talnemex.tv5.loaders.extractors.StringExtractor;
import com.talnemex.tv5.loaders.multitask.MultiTaskLoader;
import com.talnemex.tv5.loaders.multitask.ResultMerger;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class PlansForContentLoaderCreator implements ILoaderCreator {
    /**
     * Result key for the plans that apply to the loaded item, as opposed to "plans", which holds
     * every plan.
     */
    public static final String ITEM_PLANS = "item_plans";

    /**
     * Channels, series and episodes each have a branch, and any other type falls through to the
     * movie endpoint. Episodes use the series endpoint because createLoader has already put the
     * episode's series id into "id".
     */
    private static LoaderTask createContentItemLoaderTask(Context context, int contentType) {
        LoaderTask.Builder builder = TaskUtils.initDefaultBuilder(context);
        builder.addUrlArgument(new StringExtractor("id"));
        if (IBase.TYPE_CHANNEL == contentType) {
            builder.setUrlProvider(new ResourceUrlProvider(R.string.api_channel_by_id));
            builder.addPageField("channel", "item", Channel.class);
        } else if (IBase.TYPE_SERIES == contentType) {
            builder.setUrlProvider(new ResourceUrlProvider(R.string.api_series_by_id));
            builder.addPageField("series", "item", Series.class);
        } else if (IBase.TYPE_EPISODE == contentType) {
            builder.setUrlProvider(new ResourceUrlProvider(R.string.api_series_by_id));
            builder.addPageField("series", "item", Series.class);
        } else {
            builder.setUrlProvider(new ResourceUrlProvider(R.string.api_video_by_id));
            builder.addPageField("movie", "item", Movie.class);
        }
        return builder.build();
    }

    private static ResultMerger createContentItemMerger() {
        return new ResultMerger() {
            @Override
            public void merge(Bundle totalResult, Bundle currentResult, Context context) {
                // Only the item is copied; the merger stores it under "item", the key the plans
                // merger later reads back from the total result.
                totalResult.putParcelable("item", (IContent) currentResult.getParcelable("item"));
            }
        };
    }

    private static LoaderTask createPlansLoaderTask(Context context) {
        LoaderTask.Builder builder = TaskUtils.initDefaultBuilder(context);
        builder.setUrlProvider(new ResourceUrlProvider(R.string.api_plans));
        builder.addPageArrayField("plans", "items", Plan.class);
        return builder.build();
    }

    private static ResultMerger createPlansMerger() {
        return new ResultMerger() {
            @Override
            public void merge(Bundle totalResult, Bundle currentResult, Context context) {
                ArrayList<Plan> plans;
                plans = currentResult.getParcelableArrayList("items");
                totalResult.putParcelableArrayList("plans", plans);
                // A null item means no content result was merged before this point; ITEM_PLANS is
                // then left unset instead of being filled with every plan.
                IContent item = totalResult.getParcelable("item");
                if (null != item) {
                    totalResult.putParcelableArrayList(ITEM_PLANS, getPlansForContent(plans, PlanHelper.getItemPlanIds(item)));
                }
            }
        };
    }

    private static LoaderTask createSubscriptionsLoaderTask(Context context) {
        LoaderTask.Builder builder = TaskUtils.initDefaultBuilder(context);
        builder.setUrlProvider(new ResourceUrlProvider(R.string.api_subscriptions));
        builder.addPageArrayField("subscriptions", "items", Subscription.class);
        return builder.build();
    }

    private static ResultMerger createSubscriptionsMerger() {
        return new ResultMerger() {
            @Override
            public void merge(Bundle totalResult, Bundle currentResult, Context context) {
                // Renames this task's "items" list to "subscriptions"; the plans task also reports
                // under "items", so the rename keeps the two lists apart.
                totalResult.putParcelableArrayList("subscriptions", currentResult.getParcelableArrayList("items"));
            }
        };
    }

    /**
     * Always returns a new list: null plans give an empty list, a null id set gives a copy of all
     * plans, and otherwise only plans whose id is in the set are kept in their original order. For
     * example, plans A, B, C with ids {B, X} yield just B.
     */
    private static ArrayList<Plan> getPlansForContent(List<Plan> plans, Set<String> planIds) {
        ArrayList<Plan> itemPlans;
        if (null == plans) {
            itemPlans = new ArrayList<>(0);
        } else {
            itemPlans = new ArrayList<>(plans);
        }

        if (null == planIds) {
            return itemPlans;
        }

        ArrayList<Plan> result = new ArrayList<>();
        for (Plan plan : itemPlans) {
            if (planIds.contains(plan.getId())) {
                result.add(plan);
            }
        }
        return result;
    }

    @Override
    public Loader<Bundle> createLoader(Context context, Bundle arguments) {
        // We need to know if content, which id specified, supports plans
        // plans support requires all the plans and all the subscriptions

        IContent content = arguments.getParcelable("item");
        // Falls back to Channel.EMPTY so the code below still has an object to read an id and type
        // from.
        if (null == content) {
            content = Channel.EMPTY;
        }
        // Correct id extractor for episode
        if (IBase.TYPE_EPISODE == content.describeContents()) {
            arguments.putString("id", ((Episode) content).getSeriesId());
        } else {
            arguments.putString("id", content.getId());
        }

        MultiTaskLoader.Builder builder = new MultiTaskLoader.Builder();
        // The content task is added first and the plans task last, matching the plans merger's
        // need for the item in the total result.
        builder.addTask(createContentItemLoaderTask(context, content.describeContents()), createContentItemMerger());
        builder.addTask(createSubscriptionsLoaderTask(context), createSubscriptionsMerger());
        builder.addTask(createPlansLoaderTask(context), createPlansMerger());
        return builder.build(context, arguments);
    }
}
