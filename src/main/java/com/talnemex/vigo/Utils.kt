/*
 * Reports whether Vigo is enabled by reading two app resources, logging both.
 */
package com.talnemex.vigo

import android.text.TextUtils
import com.talnemex.baselib.app.ApplicationBase
import com.talnemex.utils.LogTv

object Utils {
    @JvmStatic
    fun isVigoEnabled(): Boolean {
        val context = ApplicationBase.getInstance().applicationContext
        val enabled = context.resources.getBoolean(R.bool.vigo_enabled)
        val svcid = context.getString(R.string.vigo_svcid)
        LogTv.d(this, "isVigoEnabled enabled ", enabled, " svcid ", svcid)
        // An empty svcid disables Vigo even when the boolean flag is true.
        return enabled && !TextUtils.isEmpty(svcid)
    }
}
