/*
 * Finds which new-feature screens to show by looking up app resources named after the version, and
 * saves in preferences the newest version the user has seen. The single instance builds its list
 * once, from the first context it is given, through calculateNewFeatures. The ordered getters read
 * that list by a 1-based index. setNewFeaturesSeen saves the newest entry and then empties the
 * list.
 */
package com.talnemex.tv5.utils;

import android.content.Context;
import android.content.res.Resources;
import android.util.Pair;

import com.talnemex.libapplication.common.ApplicationInfoHelper;
import com.talnemex.libcommonutils.PreferenceUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FeaturesUtil {
    private static FeaturesUtil sInstance;

    private static final String NEW_FEATURES_SEEN_INT_KEY = "new_features_seen_int";
    /**
     * Pairs of 1-based feature index and version digits, oldest version first and indexes
     * ascending within a version; setNewFeaturesSeen empties it.
     */
    private final List<Pair<Integer, String>> mVersions;

    public static FeaturesUtil get(Context context) {
        if (sInstance == null) {
            sInstance = new FeaturesUtil(context);
        }
        return sInstance;
    }

    private static String getNewFeatureVersionSuffix(int featureIndex, String version) {
        return version + "_" + featureIndex;
    }

    private static String getBaseNewFeatureId(int featureIndex, String version) {
        return "new_feature_" + getNewFeatureVersionSuffix(featureIndex, version);
    }

    private static String getDefaultVersionForFeatures(Context context) {
        String result = ApplicationInfoHelper.getVersionName(context);
        return result.replace(".", "");
    }

    public class FeatureResourceIds {
        public int titleId;
        public int descriptionId;
        public int imageId;
    }

    /**
     * Digits that don't parse, including numbers too long for an int, give 0, and 0 is never above
     * the stored value, so such a version is never offered.
     */
    private static int getSeenVersion(String version) {
        int result;
        try {
            result = Integer.parseInt(version);
        } catch (NumberFormatException e) {
            return 0;
        }
        // Scale up to at least four digits so versions of different length compare
        while (result > 0 && result < 1000) {
            // For example 12 becomes 120 and then 1200, while 123 becomes 1230, so the prefix 12
            // ranks below 123.
            result *= 10;
        }
        return result;
    }

    private static int getNewFeaturesFragmentImageId(Context context, int index, String version) {
        String id = getBaseNewFeatureId(index, version) + "_image";
        return context.getApplicationContext().getResources()
                .getIdentifier(id, "drawable", context.getPackageName());
    }

    private FeaturesUtil(Context context) {
        mVersions = calculateNewFeatures(context);
    }

    private static List<Pair<Integer,String>> calculateNewFeatures(Context context) {
        final int seenVersion = PreferenceUtil.getInt(NEW_FEATURES_SEEN_INT_KEY, 0);
        StringBuilder versionAsString = new StringBuilder(getDefaultVersionForFeatures(context));
        List<Pair<Integer,String>> result = new ArrayList<>();
        // Tries the full version digits and then each shorter prefix, for example 123, then 12,
        // then 1, until the string is empty.
        while (versionAsString.length() != 0) {
            int lastIndex = 0;
            // Counts consecutive feature images from index 1; the first index with no drawable
            // (identifier 0) ends the count, so a gap hides every later index.
            for (int index = 1; ; ++index) {
                if (getNewFeaturesFragmentImageId(context, index, versionAsString.toString()) == 0) {
                    break;
                }
                lastIndex = index;
            }
            if (lastIndex != 0 && seenVersion < getSeenVersion(versionAsString.toString())) {
                // Adds the indexes in descending order so the final reverse leaves them ascending.
                for (int index = lastIndex - 1; index >= 0; --index) {
                    result.add(new Pair<Integer, String>(index + 1, versionAsString.toString()));
                }
            }
            versionAsString.setLength(versionAsString.length() - 1);
        }
        // Prefixes were visited longest first, so reversing puts older versions first: 123 with
        // two images and 12 with one give (1,12), (1,123), (2,123).
        Collections.reverse(result);
        return result;
    }

    public boolean hasNewFeatures() {
        return mVersions.size() > 0;
    }

    /**
     * Saves the scaled value of the last, newest entry, so later starts skip that version and
     * every older one. Clearing the list makes hasNewFeatures false for this instance from now on.
     */
    public void setNewFeaturesSeen() {
        if (this.mVersions.size() > 0) {
            PreferenceUtil.setInt(NEW_FEATURES_SEEN_INT_KEY, getSeenVersion(this.mVersions.get(this.mVersions.size() - 1).second));
        }
        this.mVersions.clear();
    }

    public int getNewFeaturesCount() {
        return mVersions.size();
    }

    public int getNewFeaturesOrderedFragmentColorIndicatorId(Context context, int index) {
        String id = getOrderedBaseNewFeatureId(index) + "_indicator_color";
        return context.getApplicationContext().getResources()
                .getIdentifier(id, "color", context.getPackageName());
    }

    public FeatureResourceIds getNewFeaturesOrderedResources(Context context, int index) {
        Resources res = context.getApplicationContext().getResources();
        int result;

        String base = getOrderedBaseNewFeatureId(index);
        FeatureResourceIds newFeatureResources = new FeatureResourceIds();

        result = res.getIdentifier(base + "_title", "string", context.getPackageName());
        newFeatureResources.titleId = result;

        result = res.getIdentifier(base + "_description", "string", context.getPackageName());
        newFeatureResources.descriptionId = result;

        result = res.getIdentifier(base + "_image", "drawable", context.getPackageName());
        newFeatureResources.imageId = result;

        return newFeatureResources;
    }

    private String getOrderedBaseNewFeatureId(int index) {
        return "new_feature_" + getNewFeatureOrderedVersionSuffix(index);
    }

    /**
     * The index is 1-based; outside 1..size the suffix is empty and lookups use the bare
     * new_feature_ prefix.
     */
    private String getNewFeatureOrderedVersionSuffix(int index) {
        if (index > 0 && index <= mVersions.size()) {
            Pair<Integer, String> value = mVersions.get(index - 1);
            return getNewFeatureVersionSuffix(value.first, value.second);
        }
        return "";
    }
}
