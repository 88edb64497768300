/*
 * Acts as an invisible trampoline for the calendar provider's custom-event action. It passes the
 * event's customAppUri extra to Deeplink as a URI and then closes at once.
 */
package com.talnemex.tv5.activity

import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.talnemex.tv5.deeplink.Deeplink
import com.talnemex.utils.TvLocalBroadcastManager

class CalendarStartActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Any other intent, or an API level below 16, just finishes.
        if (Build.VERSION.SDK_INT >= 16 && intent.action == "android.provider.calendar.action.HANDLE_CUSTOM_EVENT") {
            intent.getStringExtra("customAppUri")?.let {
                Deeplink.launch(Uri.parse(it), TvLocalBroadcastManager.getInstance())
            }
        }
        finish()
    }
}
