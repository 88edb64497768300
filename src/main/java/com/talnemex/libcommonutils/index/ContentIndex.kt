/*
 * Serializable holder of a content item's slug, path and optional title.
 */
package com.talnemex.libcommonutils.index

import java.io.Serializable

class ContentIndex(
        val slug: String,
        val path: String,
        val title: String?
) : Serializable
