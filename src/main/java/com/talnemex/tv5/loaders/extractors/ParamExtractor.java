/*
 * Contract for pulling one string parameter out of a Bundle.
 */
package com.talnemex.tv5.loaders.extractors;

import android.os.Bundle;

public interface ParamExtractor {
    String extract(Bundle data);
}
