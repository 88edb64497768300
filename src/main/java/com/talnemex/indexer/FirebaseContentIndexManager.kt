/*
 * Tracks the content currently shown and keeps at most one DeeplinkIndexer running for it. The
 * previous indexer is stopped before the next one starts. Content is compared by slug, so an
 * update with the same slug does nothing, and that includes null followed by null.
 */
package com.talnemex.indexer

import com.talnemex.libapplication.ApplicationBase
import com.talnemex.libcommonutils.index.ContentIndex

class FirebaseContentIndexManager {

    private var currentContent: ContentIndex? = null
    private var deeplinkIndexer: DeeplinkIndexer? = null

    fun updateCurrentContent(newContent: ContentIndex?) {

        if (currentContent?.slug != newContent?.slug) {
            deeplinkIndexer?.stop()

            currentContent = newContent
            deeplinkIndexer = if (newContent != null) createDeeplinkIndexer(newContent) else null

            deeplinkIndexer?.start()
        }
    }

    /**
     * Content without a title gets no indexer, so nothing is started, although currentContent is
     * still replaced.
     */
    private fun createDeeplinkIndexer(newContent: ContentIndex): DeeplinkIndexer? =
            newContent.title?.let { buildIndexer(it, newContent.path) }


    private fun buildIndexer(title: String, path: String): DeeplinkIndexer =
            DeeplinkIndexer.Builder(ApplicationBase.getInstance())
                    .setTitle(title)
                    .setPath(path)
                    .build()

}
