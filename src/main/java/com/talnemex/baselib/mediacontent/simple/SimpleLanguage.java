package com.talnemex.baselib.mediacontent.simple;

import com.talnemex.baselib.mediacontent.Language;

import java.util.Collections;
import java.util.List;

/**
 * Language given by its code and name.
 */
public class SimpleLanguage implements Language {

    /**
     * Russian alone, for content whose languages are not listed. The list cannot be changed.
     */
    public static final List<SimpleLanguage> RU = Collections.singletonList(new SimpleLanguage("ru", "Русский"));

    private final String iso2;
    private final String name;

    private SimpleLanguage(String iso2, String name) {
        this.iso2 = iso2;
        this.name = name;
    }

    @Override
    public String getIso2() {
        return iso2;
    }

    @Override
    public String getName() {
        return name;
    }
}
