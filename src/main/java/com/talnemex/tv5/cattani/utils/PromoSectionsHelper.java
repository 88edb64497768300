/*
 * Sorts content items into four promo sections (movies, channels, series and kids) from the
 * section names each item reports, checked against its content type. Static helpers then shape
 * lists for display: dropping items whose ids appear in other lists, removing duplicates by an
 * underlying id, capping a list with a trailing "show all" element, and placing a capped list of
 * items in front of another. The section lists are filled once in the constructor, and the getters
 * return them directly, so callers share and can change them.
 */
package com.talnemex.tv5.cattani.utils;

import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.talnemex.baselib.mediacontent.IBase;
import com.talnemex.tv5.cattani.data.BaseWatchedItem;
import com.talnemex.tv5.cattani.data.Episode;
import com.talnemex.tv5.cattani.data.IContent;
import com.talnemex.tv5.cattani.data.ShowAll;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

public class PromoSectionsHelper {

    private final ArrayList<IContent> channels;
    private final ArrayList<IContent> forKids;
    private final ArrayList<IContent> movies;
    private final ArrayList<IContent> serialsAndEpisodes;

    public PromoSectionsHelper(Collection<IContent> data) {
        movies = new ArrayList<>();
        channels = new ArrayList<>();
        serialsAndEpisodes = new ArrayList<>();
        forKids = new ArrayList<>();
        // data must not be null; null items inside it are skipped.
        addItems(data);
    }

    // type is the content type code returned by describeContents()
    private void addItemToSection(IContent item, String section) {
        // A section name counts only when the type fits it, except "kids", which accepts any type.
        // For example, an item listing "movies" whose type is a channel is added nowhere.
        int type = item.describeContents();
        if ("movies".equals(section) && (type == IBase.TYPE_MOVIE || type == IBase.TYPE_WATCHED_MOVIE)) {
            movies.add(item);
        } else if ("channels".equals(section) && (type == IBase.TYPE_CHANNEL || type == IBase.TYPE_WATCHED_CHANNEL)) {
            channels.add(item);
        } else if ("series".equals(section) && (type == IBase.TYPE_SERIES || type == IBase.TYPE_EPISODE || type == IBase.TYPE_WATCHED_EPISODE)) {
            serialsAndEpisodes.add(item);
        } else if ("kids".equals(section)) {
            forKids.add(item);
        }
    }

    private void addItems(Collection<IContent> data) {
        for (IContent item : data) {
            if (item == null) {
                continue;
            }
            // An item is added once for each section name it lists, so a repeated name adds it
            // twice to the same list.
            for (String section : item.getSections()) {
                addItemToSection(item, section);
            }
        }
    }

    @SafeVarargs
    public static List<IContent> copyListWithout(List<IContent> source, List<? extends IContent>... exclude) {
        // A null source gives a new empty list, and null exclude lists are skipped.
        if (source == null) {
            return new ArrayList<>(0);
        }

        final ArrayList<IContent> excludeList = new ArrayList<>();
        for (List<? extends IContent>  list : exclude) {
            if (list != null) {
                excludeList.addAll(list);
            }
        }

        // With nothing to exclude, the result is a plain copy of source, and any null entries are
        // kept; the filtered path below drops nulls.
        if (excludeList.isEmpty()) {
            return new ArrayList<>(source);
        }

        final int sourceSize = source.size();
        // Items match by getId. For example, source [A, B, C] with exclude lists [B] and [C, D]
        // gives [A].
        final HashSet<String> alreadyPresentIds = new HashSet<>(excludeList.size());
        for (IContent item : excludeList) {
            alreadyPresentIds.add(item.getId());
        }

        final ArrayList<IContent> result = new ArrayList<>(sourceSize);

        IContent item;
        for (int i = 0; i < sourceSize; i++) {
            item = source.get(i);
            if (item != null && !alreadyPresentIds.contains(item.getId())) {
                result.add(item);
            }
        }

        return result;
    }

    /**
     * Puts up to size distinct items of analogContentList first, removes each of them from
     * differentContentList and appends what remains of differentContentList.
     * @return The requested list
     */
    public static List<IContent> createContentList(List<? extends IContent> differentContentList, List<? extends IContent> analogContentList, int size) {
        // differentContentList is changed in place: each inserted item's id is removed from it.
        // For example, analog [s1, s1, s2], different [m1, s2], size 2 gives distinct [s1, s2] and
        // result [s1, s2, m1], and different is left as [m1].
        List<IContent> distinctSeries = createDistinctList(analogContentList, size);
        List<IContent> resultList;
        final int countToInsert = Math.min(size, distinctSeries.size());
        resultList = new ArrayList<>(differentContentList.size() + countToInsert);
        IContent item;
        for (int i = 0; i < countToInsert; i++) {
            item = distinctSeries.get(i);
            resultList.add(item);
            removeItemFromList(differentContentList, item.getId());
        }

        resultList.addAll(differentContentList);

        return resultList;
    }

    public static List<IContent> createDistinctList(@NonNull List<? extends IContent> source) {
        return createDistinctList(source, source.size());
    }

    public static List<IContent> createDistinctListWithMore(@NonNull List<? extends IContent> source,
                                                            int maxCount,
                                                            int typeShowAllElement,
                                                            String title, String description, String position) {
        // One more than maxCount is requested to learn whether more exist. For example, with
        // maxCount 3 and 5 distinct items, 4 come back, the last is dropped and a ShowAll is
        // appended, giving 3 items plus ShowAll. With exactly 3 items no ShowAll is added.
        List<IContent> distinctList = PromoSectionsHelper.createDistinctList(source, maxCount + 1);
        if (distinctList.size() > maxCount) {
            distinctList.remove(distinctList.size() - 1);

            Bundle bundle = new Bundle();
            if (!TextUtils.isEmpty(position)) {
                bundle.putString("position", position);
            }

            // With maxCount 0, the single fetched item is removed, the list is empty and no
            // ShowAll is added.
            if (!distinctList.isEmpty()) {
                IContent showAllElement = new ShowAll(title, description, bundle, typeShowAllElement);
                distinctList.add(showAllElement);
            }
        }
        return distinctList;
    }

    public static List<IContent> createDistinctList(@NonNull List<? extends IContent> source, int size) {
        // size is also used as the initial capacity here and for the id set, so a negative size
        // throws from the ArrayList constructor.
        final ArrayList<IContent> resultList = new ArrayList<>(size);
        if (source.isEmpty()) {
            return resultList;
        }

        final HashSet<String> incIds = new HashSet<>(size);
        final int incSize = source.size();
        IContent incItem;
        String id;
        boolean isPutToList;
        // The loop stops once size items are collected or the source is exhausted.
        for (int i = 0; i < incSize && resultList.size() < size; i++) {
            incItem = source.get(i);
            // The duplicate key depends on the type. Watched episodes use their series id, so
            // several episodes of one series collapse to the first one. Watched channels and
            // movies use the wrapped item's id, and everything else uses its own id. Items whose
            // key can't be resolved keep the same default key, so only the first of them is kept.
            id = "";
            switch (incItem.describeContents()) {
                case IBase.TYPE_WATCHED_EPISODE:
                    BaseWatchedItem episode = (BaseWatchedItem) incItem;
                    if (episode.getItem().describeContents() == IBase.TYPE_EPISODE) {
                        Episode ep = (Episode) episode.getItem();
                        if (ep != null) {
                            id = ep.getSeriesId();
                        }
                    }
                    break;
                case IBase.TYPE_WATCHED_CHANNEL:
                case IBase.TYPE_WATCHED_MOVIE:
                    BaseWatchedItem item = (BaseWatchedItem) incItem;
                    IBase firstItem = item.getItem();
                    if (firstItem != null) {
                        id = firstItem.getId();
                    }
                    break;
                default:
                    id = incItem.getId();
                    break;
            }
            isPutToList = incIds.add(id);
            if (isPutToList) {
                resultList.add(incItem);
            }
        }

        return resultList;
    }

    private static void removeItemFromList(List<? extends IContent> series, String id) {
        // Removes only the first item with a matching id, and nothing when there is no match.
        final int count = series.size();
        int i = 0;
        for (; i < count; i++) {
            if (TextUtils.equals(series.get(i).getId(), id)) {
                break;
            }
        }

        if (i < count) {
            series.remove(i);
        }
    }

    /**
     * This returns the live list, not a copy; the other getters do the same.
     */
    public ArrayList<IContent> getChannels() {
        return channels;
    }

    public ArrayList<IContent> getForKids() {
        return forKids;
    }

    public ArrayList<IContent> getMovies() {
        return movies;
    }

    public ArrayList<IContent> getSerialsAndEpisodes() {
        return serialsAndEpisodes;
    }
}
