/*
 * Shows user messages as a MessageDialogFragment in the activity that the base receiver supplies.
 * A fixed fragment tag keeps at most one such dialog open.
 */
package com.talnemex.tv5.cattani.dialog

import android.content.Context
import androidx.fragment.app.FragmentActivity
import com.talnemex.baselib.app.LastActivityFoundCallback
import com.talnemex.tv5.activity.base.BaseSupportActivity
import com.talnemex.tv5.receivers.UserMessageRecieverBase

class UserMessageReceiverCattani(context: Context, callback: LastActivityFoundCallback) : UserMessageRecieverBase(context, callback) {

    private fun showDialog(activity: FragmentActivity, message: String) {
        activity.supportFragmentManager.let { fm ->
            if (fm.findFragmentByTag("tag_custom_message_dialog") == null) {
                MessageDialogFragment.newInstance(message).show(fm, "tag_custom_message_dialog")
            }
        }
    }

    override fun showMessageForBaseSupportActivity(activity: BaseSupportActivity, message: String) {
        // When the activity reports that fragment transactions are not allowed, the message is not
        // shown.
        if (activity.isFragmentTransactionAllowed) {
            showDialog(activity, message)
        }
    }

    override fun showMessageForFragmentActivity(activity: FragmentActivity, message: String) {
        // A finishing activity gets no dialog, and the message is dropped.
        if (!activity.isFinishing) {
            showDialog(activity, message)
        }
    }
}
