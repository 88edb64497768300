/*
 * Turns an incoming web link into a deeplink by cutting out its host and passing the result to
 * Deeplink. It then finishes immediately, and non-VIEW intents only close the activity.
 */
package com.talnemex.tv5.activity

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import androidx.appcompat.app.AppCompatActivity
import com.talnemex.tv5.deeplink.Deeplink
import com.talnemex.utils.TvLocalBroadcastManager

class HttpStartActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (TextUtils.equals(intent.action, Intent.ACTION_VIEW)) {
            val uri = intent.data!!
            val pref = uri.authority
            // Drop the authority so the rest of the link is handled as a deeplink
            val data = Uri.parse(uri.toString().replace("$pref/", ""))
            Deeplink.launch(data, intent.extras, TvLocalBroadcastManager.getInstance())
        }

        finish()
    }
}
