package com.talnemex.baselib.mediacontent.simple;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.talnemex.baselib.mediacontent.CertificationRating;

import java.util.Collections;
import java.util.List;

/**
 * Certification rating that is nothing but its tag, e.g. "16+".
 */
public class SimpleCertificationRating implements CertificationRating {

    private final String tag;

    private SimpleCertificationRating(@NonNull String tag) {
        this.tag = tag;
    }

    /**
     * One rating with the given tag, or an empty list when the tag is null or empty. The list
     * cannot be changed.
     */
    @NonNull
    public static List<SimpleCertificationRating> fromTag(@Nullable String tag) {
        if (TextUtils.isEmpty(tag)) {
            return Collections.emptyList();
        }
        return Collections.singletonList(new SimpleCertificationRating(tag));
    }

    @NonNull
    @Override
    public String getTag() {
        return tag;
    }
}
