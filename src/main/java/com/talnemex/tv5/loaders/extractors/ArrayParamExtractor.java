/*
 * Contract for pulling a list of string values out of a Bundle.
 */
package com.talnemex.tv5.loaders.extractors;

import android.os.Bundle;

import java.util.List;

public interface ArrayParamExtractor {
    List<String> extract(Bundle data);
}
