/*
 * Contract for a quote with its text and author.
 */
package com.talnemex.baselib.mediacontent;

import androidx.annotation.NonNull;

public interface Quote {

    @NonNull
    String getText();

    @NonNull
    String getAuthor();

}
