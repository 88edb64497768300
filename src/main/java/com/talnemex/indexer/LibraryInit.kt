/*
 * When this receiver gets any broadcast, it registers an inner receiver for the local
 * "if_analytics_content_indexing" action. From then on, each such broadcast passes its "item"
 * extra to the index manager.
 */
package com.talnemex.indexer

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import com.talnemex.libcommonutils.index.ContentIndex
import com.talnemex.utils.TvLocalBroadcastManager

class LibraryInit : BroadcastReceiver() {

    private val firebaseIndexManager = FirebaseContentIndexManager()

    private val indexReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // A missing extra, or one that is not a ContentIndex, becomes null, which stops the
            // current indexer.
            firebaseIndexManager.updateCurrentContent(intent?.extras?.getSerializable("item") as? ContentIndex?)
        }
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        TvLocalBroadcastManager.getInstance().registerReceiver(indexReceiver, IntentFilter("if_analytics_content_indexing"))
    }
}
