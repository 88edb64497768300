/*
 * Produces a campaign name, preferring the referrer recorded for this app. Otherwise it falls back
 * to a value cached in preferences, which is seeded from a string resource when no value is stored
 * yet.
 */
package com.talnemex.tv5.cattani.loaders.extractors;

import android.os.Bundle;
import android.text.TextUtils;

import com.talnemex.referrers.ReferrerChecker;
import com.talnemex.tv5.cattani.ApplicationCattani;
import com.talnemex.tv5.cattani.R;
import com.talnemex.tv5.loaders.extractors.ParamExtractor;
import com.talnemex.utils.PreferenceUtil;

public class CompaignExtractor implements ParamExtractor {
    @Override
    public String extract(Bundle bundle) {
        // The bundle argument is ignored, so the result depends only on referrer data and stored
        // preferences.
        String referrer = ReferrerChecker.getInstance().getReferrerNameForCurrentAppOnly(ApplicationCattani.getInstance());
        if (!TextUtils.isEmpty(referrer))
            return referrer;

        String result = PreferenceUtil.getString("playStoreCompaign", "");
        // Once a non-empty value is stored, later calls return it and never read the resource
        // again.
        if (TextUtils.isEmpty(result)) {
            result = ApplicationCattani.getInstance().getResources().getString(R.string.google_play_compaign);
            PreferenceUtil.setString("playStoreCompaign", result);
        }
        return result;
    }
}
