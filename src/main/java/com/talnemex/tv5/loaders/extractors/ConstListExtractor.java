/*
 * Returns the list instance given at construction for every bundle, so later changes to that list
 * show up in results.
 */
package com.talnemex.tv5.loaders.extractors;

import android.os.Bundle;

import java.util.List;

public class ConstListExtractor implements ArrayParamExtractor {

    private final List<String> strings;

    public ConstListExtractor(List<String> strings) {
        this.strings = strings;
    }


    @Override
    public List<String> extract(Bundle data) {
        return strings;
    }
}
