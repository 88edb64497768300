/*
 * Restarts the app: resolves a launch intent, preferring the leanback one on API 21+, and
 * schedules an alarm to start it about 100 ms later unless the app is in background. It then
 * finishes the last started activity's task and kills this process.
 */
package com.talnemex.libcommonutils

import android.annotation.SuppressLint
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Process
import com.talnemex.utils.lifecycle.ForegroundBackgroundSwitchHandler
import com.talnemex.utils.lifecycle.LastStartedActivityLink

@SuppressLint("NewApi")
object RestartHelper {

    private fun createAlarmToLaunch(context: Context, pendingIntent: PendingIntent) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // On KitKat and later, set is inexact, so setExact keeps the relaunch close to 100 ms
            // from now.
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 100, pendingIntent)
        } else {
            alarmManager[AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 100] = pendingIntent
        }
    }

    @SuppressLint("NewApi")
    private fun getLaunchIntent(packageManager: PackageManager, packageName: String): Intent? {
        val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            packageManager.getLeanbackLaunchIntentForPackage(packageName)
        else
            null
        // Falls back to the regular launcher intent when there is no leanback intent or the API is
        // below 21.
        return intent ?: packageManager.getLaunchIntentForPackage(packageName)
    }

    @JvmStatic
    fun restartApp(context: Context) {

        val launchIntent = context.packageManager?.let { packageManager ->
            context.packageName?.let { packageName ->
                getLaunchIntent(packageManager, packageName)
            }
        }

        val foregroundManager = ForegroundBackgroundSwitchHandler.getInstance()

        if (!foregroundManager.isInBackground && launchIntent != null) {
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            // FLAG_CANCEL_CURRENT replaces any earlier pending intent with this request code, so
            // the newest intent is used.
            val pendingIntent = PendingIntent.getActivity(context, 223344, launchIntent, PendingIntent.FLAG_CANCEL_CURRENT)
            createAlarmToLaunch(context, pendingIntent)
        }
        LastStartedActivityLink.getActivity()?.finishAffinity()

        System.runFinalization()
        // The alarm must already be scheduled, since nothing in this process runs after the kill.
        Process.killProcess(Process.myPid())
    }
}
