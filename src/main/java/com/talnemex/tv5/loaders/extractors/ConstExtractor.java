/*
 * Returns a fixed string for every bundle; the boolean and int constructors store the text form,
 * so new ConstExtractor(3) yields "3".
 */
package com.talnemex.tv5.loaders.extractors;

import android.os.Bundle;

public class ConstExtractor implements ParamExtractor {
    private final String value;

    public ConstExtractor(String value) {
        this.value = value;
    }

    public ConstExtractor(boolean value) {
        this.value = String.valueOf(value);
    }

    public ConstExtractor(int value) {
        this.value = String.valueOf(value);
    }

    @Override
    public String extract(Bundle data) {
        return value;
    }
}
