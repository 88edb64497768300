/*
 * Returns the language code of the default locale, such as "en", and ignores the bundle.
 */
package com.talnemex.tv5.loaders.extractors;

import android.os.Bundle;

import java.util.Locale;

public class LocaleExtractor implements ParamExtractor {
    @Override
    public String extract(Bundle data) {
        return Locale.getDefault().getLanguage();
    }
}
