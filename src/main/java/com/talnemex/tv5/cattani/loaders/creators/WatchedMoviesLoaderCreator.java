/*
 * Loads watched movies, series episodes, channels and kids episodes into one result bundle.
 * createLoader registers the movies request with a MultiTaskLoader, and each stage names the next
 * through its feature tasks creator, giving the chain movies, episodes, channels, kids, where the
 * kids stage sets none and ends it. Each request fetches only the first page with a limit from the
 * loader args, and each stage's merger sorts its "items" newer first and stores them in the target
 * under its own key. mergeLists separately interleaves two newer-first lists.
 */
package com.talnemex.tv5.cattani.loaders.creators;

import android.content.Context;
import android.os.Bundle;

import androidx.loader.content.Loader;

import com.talnemex.tv5.cattani.R;
import com.talnemex.tv5.cattani.data.BaseWatchedItem;
import com.talnemex.tv5.cattani.data.IWatched;
import com.talnemex.tv5.cattani.data.WatchedChannel;
import com.talnemex.tv5.cattani.data.WatchedEpisode;
import com.talnemex.tv5.cattani.data.WatchedMovie;
import com.talnemex.tv5.cattani.utils.TaskUtils;
import com.talnemex.tv5.loaders.ILoaderCreator;
import com.talnemex.tv5.loaders.LoaderTask;
import com.talnemex.tv5.loaders.ResourceUrlProvider;
import com.talnemex.tv5.loaders.extractors.BoolExtractor;
import com.talnemex.tv5.loaders.extractors.ConstExtractor;
import com.talnemex.tv5.loaders.extractors.IntExtractor;
import com.talnemex.tv5.loaders.multitask.MultiTaskLoader;
import com.talnemex.tv5.loaders.multitask.ResultMerger;
import com.talnemex.tv5.loaders.multitask.TaskWrapper;
import com.talnemex.tv5.loaders.multitask.TasksCreator;
import com.talnemex.utils.LogTv;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Creates a loader of watched movies, followed by watched episodes,
 * channels and kids episodes.
 */
public class WatchedMoviesLoaderCreator implements ILoaderCreator {

    /**
     * Query key for filtering episodes by section; the episodes stage passes "series" and the kids
     * stage "kids".
     */
    public static final String SECTIONS_FILTER = "filter[sections_id_in]";

    /**
     * The four mergers differ only in the target key ("episodes", "movies", "channels", "kids");
     * each sorts the master's "items" in place and stores an empty list when they are missing, so
     * the key is never stored as null.
     */
    private static final ResultMerger EPISODES_MERGER = new ResultMerger() {
        @Override
        public void merge(Bundle target, Bundle master, Context context) {
            ArrayList<IWatched> items = master.getParcelableArrayList("items");
            sort(items);
            target.putParcelableArrayList(
                    "episodes",
                    items != null ? items : new ArrayList<IWatched>(0)
            );
        }
    };
    private static final ResultMerger MOVIE_MERGER = new ResultMerger() {
        @Override
        public void merge(Bundle target, Bundle master, Context context) {
            ArrayList<IWatched> items = master.getParcelableArrayList("items");
            sort(items);
            target.putParcelableArrayList(
                    "movies",
                    items != null ? items : new ArrayList<IWatched>(0)
            );
        }
    };
    private static final ResultMerger CHANNELS_MERGER = new ResultMerger() {
        @Override
        public void merge(Bundle target, Bundle master, Context context) {
            ArrayList<IWatched> items = master.getParcelableArrayList("items");
            sort(items);
            target.putParcelableArrayList(
                    "channels",
                    items != null ? items : new ArrayList<IWatched>(0)
            );
        }
    };
    private static final ResultMerger EPISODES_KIDS_MERGER = new ResultMerger() {
        @Override
        public void merge(Bundle target, Bundle master, Context context) {
            ArrayList<IWatched> items = master.getParcelableArrayList("items");
            sort(items);
            target.putParcelableArrayList(
                    "kids",
                    items != null ? items : new ArrayList<IWatched>(0)
            );
        }
    };

    /**
     * Each TasksCreator ignores args and res and returns a one-element list; this one pairs the
     * episodes request with EPISODES_MERGER and names the channels stage as its successor. The
     * reference to CHANNELS_LOADER_TASK_CREATOR, declared later, works because it is read only
     * when createTasks runs, after class initialisation.
     */
    private static final TasksCreator EPISODES_LOADER_TASK_CREATOR = new TasksCreator() {
        @Override
        public List<TaskWrapper> createTasks(Bundle args, Bundle res, Context context) {
            List<TaskWrapper> tasks = new ArrayList<>(1);
            LoaderTask task = createEpisodesLoaderTask(context);
            TaskWrapper episodesTaskWrapper = new TaskWrapper.Builder()
                    .setTask(task)
                    .setFeatureTasksCreator(CHANNELS_LOADER_TASK_CREATOR)
                    .setResultMerger(EPISODES_MERGER)
                    .createTaskWrapper();
            tasks.add(episodesTaskWrapper);
            return tasks;
        }
    };
    /**
     * Pairs the channels request with CHANNELS_MERGER and hands on to the kids stage.
     */
    private static final TasksCreator CHANNELS_LOADER_TASK_CREATOR = new TasksCreator() {
        @Override
        public List<TaskWrapper> createTasks(Bundle args, Bundle res, Context context) {
            List<TaskWrapper> tasks = new ArrayList<>(1);
            LoaderTask task = createChannelsLoaderTask(context);
            TaskWrapper channelsTaskWrapper = new TaskWrapper.Builder()
                    .setTask(task)
                    .setFeatureTasksCreator(EPISODES_KIDS_LOADER_TASK_CREATOR)
                    .setResultMerger(CHANNELS_MERGER)
                    .createTaskWrapper();
            tasks.add(channelsTaskWrapper);
            return tasks;
        }
    };
    /**
     * Last stage: no feature tasks creator is set, so the chain stops after the kids episodes.
     */
    private static final TasksCreator EPISODES_KIDS_LOADER_TASK_CREATOR = new TasksCreator() {
        @Override
        public List<TaskWrapper> createTasks(Bundle args, Bundle res, Context context) {
            List<TaskWrapper> tasks = new ArrayList<>(1);
            LoaderTask task = createEpisodesKidsLoaderTask(context);
            TaskWrapper episodesKidsTaskWrapper = new TaskWrapper.Builder()
                    .setTask(task)
                    .setResultMerger(EPISODES_KIDS_MERGER)
                    .createTaskWrapper();
            tasks.add(episodesKidsTaskWrapper);
            return tasks;
        }
    };

    /**
     * Offset is fixed at "0", so this and the other stage requests always ask for the first page,
     * while limit still comes from the loader args.
     */
    private static LoaderTask createChannelsLoaderTask(Context context) {
        return TaskUtils.initDefaultBuilder(context)
                .setUrlProvider(new ResourceUrlProvider(R.string.api_watched_movies))
                .addUrlArgument(new ConstExtractor("channels"))
                .addGetParameter("offset", new ConstExtractor("0"))
                .addGetParameter("limit", new IntExtractor("limit"))
                .addPageArrayField("watched", "items", WatchedChannel.class)
                .build();
    }

    /**
     * Same episodes endpoint as the series stage but filtered to the "kids" section; series are
     * requested expanded through the constant expand[] parameter.
     */
    private static LoaderTask createEpisodesKidsLoaderTask(Context context) {
        return TaskUtils.initDefaultBuilder(context)
                .setUrlProvider(new ResourceUrlProvider(R.string.api_watched_movies))
                .addUrlArgument(new ConstExtractor("episodes"))
                .addGetParameter("offset", new ConstExtractor("0"))
                .addGetParameter(SECTIONS_FILTER, new ConstExtractor("kids"))
                .addGetParameter("limit", new IntExtractor("limit"))
                .addGetParameter("in_progress", new BoolExtractor("in_progress", false))
                .addPageArrayField("watched", "items", WatchedEpisode.class)
                .addGetParameterConst("expand[]", "series")
                .build();
    }

    /**
     * Episodes restricted to the "series" section; in_progress is read from args with false given
     * to BoolExtractor, as in the movies and kids requests.
     */
    private static LoaderTask createEpisodesLoaderTask(Context context) {
        return TaskUtils.initDefaultBuilder(context)
                .setUrlProvider(new ResourceUrlProvider(R.string.api_watched_movies))
                .addUrlArgument(new ConstExtractor("episodes"))
                .addGetParameter(SECTIONS_FILTER, new ConstExtractor("series"))
                .addGetParameter("offset", new ConstExtractor("0"))
                .addGetParameter("limit", new IntExtractor("limit"))
                .addGetParameter("in_progress", new BoolExtractor("in_progress", false))
                .addPageArrayField("watched", "items", WatchedEpisode.class)
                .addGetParameterConst("expand[]", "series")
                .build();
    }

    /**
     * Only the movies request sets the page cacher to null; the other three keep whatever
     * TaskUtils.initDefaultBuilder supplies.
     */
    private static LoaderTask createMoviesLoaderTask(Context context) {
        return TaskUtils.initDefaultBuilder(context)
                .setUrlProvider(new ResourceUrlProvider(R.string.api_watched_movies))
                .addUrlArgument(new ConstExtractor("movies"))
                .addGetParameter("offset", new ConstExtractor("0"))
                .addGetParameter("limit", new IntExtractor("limit"))
                .setPageCacher(null)
                .addGetParameter("in_progress", new BoolExtractor("in_progress", false))
                .addPageArrayField("watched", "items", WatchedMovie.class)
                .build();
    }

    /**
     * Interleaves two lists already sorted newer first into one newer-first list without
     * re-sorting; null inputs count as empty and the result is always a new list.
     */
    public static ArrayList<IWatched> mergeLists(ArrayList<IWatched> a, ArrayList<IWatched> b) {
        LogTv.d(WatchedMoviesLoaderCreator.class.getName(), "merging lists: ", a, " and ", b);
        if (a != null)
            LogTv.d(WatchedMoviesLoaderCreator.class.getName(), "a.size() ", a.size());
        if (b != null)
            LogTv.d(WatchedMoviesLoaderCreator.class.getName(), "b.size() ", b.size());
        if (a == null && b == null) {
            return new ArrayList<>();
        }
        // Exactly one list is null here, so the other is copied rather than returned, keeping the
        // caller's list unshared.
        if (a == null || b == null) {
            ArrayList<IWatched> res = new ArrayList<>();
            res.addAll(a != null ? a : b);
            return res;
        }

        // Both lists are newer-first; items without a start date are skipped
        ArrayList<IWatched> res = new ArrayList<>(a.size() + b.size());
        // Two-pointer merge: i walks a and j walks b, each step taking the newer of the two heads.
        int i = 0, j = 0;
        IWatched item;
        while (i < a.size() && j < b.size()) {
            LogTv.d(WatchedMoviesLoaderCreator.class.getName(), "merging lists: i = ", i, " j = ", j);
            item = a.get(i);
            IWatched item1 = b.get(j);
            // A null item or one without a start date is dropped only while both lists still have
            // items.
            if (item == null || item.getStartDate() == null) {
                i++;
                continue;
            }
            if (item1 == null || item1.getStartDate() == null) {
                j++;
                continue;
            }
            // Ties give -1, so b's item goes first. Example: a start times [50, 10], b [30]: 50 >
            // 30 takes a's 50; 10 vs 30 gives -1 and takes b's 30; b is done and the tail loop
            // adds 10, giving [50, 30, 10].
            int c = item.getStartDate().getTime() > item1.getStartDate().getTime() ? 1 : -1;
            if (c <= 0) {
                res.add(item1);
                j++;
            } else {
                res.add(item);
                i++;
            }
        }
        // Whatever remains of the unfinished list is appended as is, without the start-date check,
        // since it is already in order.
        for (; i < a.size(); i++) {
            res.add(a.get(i));
        }
        for (; j < b.size(); j++) {
            res.add(b.get(j));
        }
        return res;
    }

    /**
     * Sorts in place with BaseWatchedItem.NEWER_FIRST_COMPARATOR; a null list is left alone, and
     * the mergers then store an empty list instead.
     */
    private static void sort(List<? extends IWatched> items) {
        if (items == null) {
            return;
        }
        Collections.sort(items, BaseWatchedItem.NEWER_FIRST_COMPARATOR);
    }

    @Override
    public Loader<Bundle> createLoader(Context context, Bundle args) {
        // The movies task is the root: its results go under "movies" via MOVIE_MERGER, and
        // EPISODES_LOADER_TASK_CREATOR begins the rest of the chain.
        return new MultiTaskLoader.Builder()
                .addTask(
                        createMoviesLoaderTask(context),
                        EPISODES_LOADER_TASK_CREATOR,
                        MOVIE_MERGER,
                        null
                )
                .build(context, args);
    }

}
