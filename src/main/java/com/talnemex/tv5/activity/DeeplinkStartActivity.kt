/*
 * Receives ACTION_VIEW intents and forwards their data URI and extras to Deeplink through the
 * local broadcast manager. It then finishes without showing anything, and any other action just
 * closes it.
 */
package com.talnemex.tv5.activity

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import androidx.appcompat.app.AppCompatActivity
import com.talnemex.tv5.deeplink.Deeplink
import com.talnemex.utils.TvLocalBroadcastManager

class DeeplinkStartActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // TextUtils.equals tolerates a null action.
        if (TextUtils.equals(intent.action, Intent.ACTION_VIEW)) {
            Deeplink.launch(intent.data, intent.extras, TvLocalBroadcastManager.getInstance())
        }

        finish()
    }
}
