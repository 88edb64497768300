/*
 * Looks up, adds and deletes events in the device calendar through the CalendarContract provider.
 * createReminder writes the event directly with a ContentResolver when both calendar permissions
 * are granted on API 23+, and otherwise opens the calendar app's editor through an intent.
 * createReminderAsync requests those permissions with RxPermissions before calling createReminder.
 * Both write paths build the same description, putting a deeplink line first when the shared
 * DeeplinkInfo is complete and the event has a channelId. hasEvent and hasEvents match provider
 * instances against EventInfo values by title, exact begin and end, and location.
 */
package com.talnemex.calendar.utils

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.Activity
import android.content.ContentResolver
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.CalendarContract
import android.view.Gravity
import android.widget.Toast

import androidx.annotation.RequiresPermission
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat

import com.tbruyelle.rxpermissions.RxPermissions

import java.util.Date
import java.util.TimeZone

import kotlin.jvm.JvmOverloads

import rx.Single

object CalendarEventsHelper {

    /**
     * reminderId is the only mutable field, and hasEvents writes the matched calendar event id
     * into the caller's own object; as a data class property it also takes part in equals and
     * hashCode.
     */
    data class EventInfo @JvmOverloads constructor(
            val title: String = "",
            val startDate: Date = Date(),
            val endDate: Date = Date(),
            val description: String = "",
            val channelId: String = "",
            val location: String = "",
            val eventId: String = "",
            var reminderId: Long? = null)

    /** Returned when the event was handed to the calendar app and its id is unknown. */
    @JvmField
    val UNDELETABLE_ID: Long = -2

    private class DeeplinkInfo(
            val deeplinkScheme: String,
            val deeplinkWebHost: String,
            val deeplinkWebScheme: String,
            val deeplinkUriFormat: String,
            val deeplinkCustomAppFormat: String) {
        /**
         * True when the scheme, web host or web scheme is empty; the two format strings are not
         * checked.
         */
        val isEmpty: Boolean
            get() = deeplinkScheme.isEmpty() || deeplinkWebHost.isEmpty() || deeplinkWebScheme.isEmpty()
    }

    /**
     * Cached configuration shared by both write paths; it stays null until setDeeplinkInfo runs or
     * getDeeplinkInfo first builds it from resources.
     */
    private var deeplink: DeeplinkInfo? = null

    private val CALENDAR_EVENT_MIMETYPE = "vnd.android.cursor.item/event"

    @JvmStatic
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    fun hasEvent(context: Context,
            event: EventInfo): Long? {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) return null
        val projection = arrayOf(CalendarContract.Instances.EVENT_ID, CalendarContract.Instances.BEGIN, CalendarContract.Instances.END, CalendarContract.Events.TITLE, CalendarContract.Events.EVENT_LOCATION)
        // The query window is narrowed by one millisecond at each end, so a 10:00–11:00 event is
        // searched as 10:00:00.001–10:59:59.999. compareEvents still requires the exact begin and
        // end.
        val startMillis = event.startDate!!.time + 1
        val endMillis = event.endDate!!.time - 1

        // Passing the title as search text reduces the rows returned; compareEvents then does the
        // exact match.
        val calendarCursor = CalendarContract.Instances.query(context.contentResolver, projection, startMillis, endMillis, event.title)

        // use closes the cursor even when the loop returns early with a match.
        calendarCursor.use { cursor ->
            cursor!!
            if (cursor.count > 0) {
                if (cursor.moveToFirst()) {
                    do {
                        if (compareEvents(cursor, event)) {
                            // Returns the event id of the first matching instance; the method
                            // returns null when no row matches.
                            return cursor.getLong(cursor.getColumnIndex(CalendarContract.Instances.EVENT_ID))
                        }
                    } while (cursor.moveToNext())
                }
            }
        }

        return null
    }

    @JvmStatic
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    fun hasEvents(context: Context, events: List<EventInfo>): List<EventInfo> {
        val ret = mutableListOf<EventInfo>()

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) return ret

        // One query covers every event, from the earliest start to the latest end. For an empty
        // list, both bounds fall back to the current time.
        val minDate = events.minBy { it.startDate!! }?.startDate ?: Date()
        val maxDate = events.maxBy { it.endDate!! }?.endDate ?: Date()

        val projection = arrayOf(CalendarContract.Instances.EVENT_ID, CalendarContract.Instances.BEGIN, CalendarContract.Instances.END, CalendarContract.Events.TITLE, CalendarContract.Events.EVENT_LOCATION)
        val startMillis = minDate.time
        val endMillis = maxDate.time

        // No search text is given, so every instance in the window is read and tested against the
        // whole list.
        val calendarCursor = CalendarContract.Instances.query(context.contentResolver, projection, startMillis, endMillis)

        if (calendarCursor.count > 0) {
            if (calendarCursor.moveToFirst()) {
                do {
                    // Each row is given to the first event it matches. If two rows match the same
                    // event, that event is added twice and keeps the id of the later row.
                    val event = events.firstOrNull { e -> compareEvents(calendarCursor, e) }
                    if (event != null) {
                        event.reminderId = calendarCursor.getLong(calendarCursor.getColumnIndex(CalendarContract.Instances.EVENT_ID))
                        ret.add(event)
                    }
                } while (calendarCursor.moveToNext())
            }
        }
        calendarCursor.close()

        return ret
    }

    /**
     * A row whose location is null never matches, because EventInfo.location cannot be null; an
     * event with an empty location still fails against such a row.
     */
    private fun compareEvents(cursor: Cursor, event: EventInfo): Boolean {
        val title = cursor.getString(cursor.getColumnIndex(CalendarContract.Events.TITLE))
        val start = cursor.getLong(cursor.getColumnIndex(CalendarContract.Instances.BEGIN))
        val end = cursor.getLong(cursor.getColumnIndex(CalendarContract.Instances.END))
        val location = cursor.getString(cursor.getColumnIndex(CalendarContract.Events.EVENT_LOCATION))

        return (event.title == title
                && event.startDate!!.time == start
                && event.endDate!!.time == end
                && event.location == location)
    }

    private fun showMessage(@StringRes msgId: Int, context: Context) {
        val text = context.resources.getString(msgId)
        // Toast must be shown from the main thread, so the work is posted there.
        runOnUiThread {
            val toast = Toast.makeText(context, text, Toast.LENGTH_SHORT)
            toast.setGravity(Gravity.CENTER, 0, 0)
            toast.show()
        }
    }

    private fun runOnUiThread(run: () -> Unit) {
        // The block is always posted to the main looper, so it runs later even when the caller is
        // already on the main thread.
        Handler(Looper.getMainLooper()).post { run() }
    }

    /**
     * Builds the deeplink settings once from three string resources with the default formats, then
     * reuses the cached value.
     */
    private fun getDeeplinkInfo(context: Context): DeeplinkInfo =
            deeplink ?: let {
                val deeplinkScheme = context.getString(R.string.deeplink_scheme)
                val deeplinkWebHost = context.getString(R.string.deeplink_web_host)
                val deeplinkWebScheme = context.getString(R.string.deeplink_web_scheme)
                DeeplinkInfo(deeplinkScheme, deeplinkWebHost, deeplinkWebScheme, "%s://%s/channel/%s", "%s://channel/%s")
                        .also { deeplink = it }
            }

    fun setDeeplinkInfo(deeplinkScheme: String,
                        deeplinkWebHost: String,
                        deeplinkWebScheme: String,
                        deeplinkUriFormat: String = "%s://%s/channel/%s",
                        deeplinkCustomAppFormat: String = "%s://channel/%s") {
        deeplink = DeeplinkInfo(deeplinkScheme,
                deeplinkWebHost,
                deeplinkWebScheme,
                deeplinkUriFormat,
                deeplinkCustomAppFormat)
    }

    @SuppressLint("MissingPermission")
    fun createReminder(activity: Activity, event: EventInfo): Long? {

           // The infix or binds tighter than ==, so the two results are combined bitwise first.
           // Granted is 0 and denied is -1, so the result equals PERMISSION_GRANTED only when both
           // permissions are granted.
           return if (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.WRITE_CALENDAR) or ContextCompat.checkSelfPermission(activity, android.Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT >= 23)
            writeEventViaResolver(event, activity)
        else {
            writeEventViaIntent(event, activity)
            // The calendar app creates the event itself, so no id is known; UNDELETABLE_ID tells
            // the caller that deleteReminder cannot be used.
            UNDELETABLE_ID
        }
    }

    @JvmStatic
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    fun deleteReminder(context: Context, reminderId: Long): Boolean {
        val deleteUri =
                ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, reminderId)
        val rows = context.contentResolver.delete(deleteUri, null, null)
        // Deletes by event id and reports whether at least one row was removed.
        return rows > 0
    }

    /**
     * Emits createReminder's result when the permission request reports granted, and null when it
     * is refused, without attempting the intent path.
     */
    @JvmStatic
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    fun createReminderAsync(activity: Activity, event: EventInfo): Single<Long?> =
            RxPermissions(activity)
                    .request(android.Manifest.permission.WRITE_CALENDAR, android.Manifest.permission.READ_CALENDAR)
                    .toSingle()
                    .map { granted -> if (granted) createReminder(activity, event) else null }

    @SuppressLint("MissingPermission")
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @RequiresPermission(android.Manifest.permission.WRITE_CALENDAR)
    private fun writeEventViaResolver(event: EventInfo, context: Context): Long? {
        var eventID: Long? = null
        val cr = context.contentResolver

        val values = ContentValues()
        // Below API 17, calendar id 1 is used; from API 17 on, the primary visible calendar is
        // looked up.
        if (Build.VERSION.SDK_INT < 17)
            values.put(CalendarContract.Events.CALENDAR_ID, 1)
        else
            values.put(CalendarContract.Events.CALENDAR_ID, getCalendarId(context))
        values.put(CalendarContract.Events.TITLE, event.title)
        values.put(CalendarContract.Events.DTSTART, event.startDate!!.time)
        values.put(CalendarContract.Events.DTEND, event.endDate!!.time)
        values.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().id)
        values.put(CalendarContract.Events.EVENT_LOCATION, event.location)
        values.put(CalendarContract.Events.STATUS, 1)

        var description = ""
        val info = getDeeplinkInfo(context)
        val eventId = event.channelId
        // The deeplink line is added only when the settings are complete and channelId is
        // non-empty. The event's own description follows after a blank line.
        if (info.isEmpty.not() && eventId.isNotEmpty()) {
            val path = String.format(info.deeplinkUriFormat, info.deeplinkWebScheme, info.deeplinkWebHost, eventId)

            // The package name and custom URI let the calendar app hand the event back to this
            // app.
            values.put(CalendarContract.Events.CUSTOM_APP_PACKAGE, context.packageName)
            values.put(CalendarContract.Events.CUSTOM_APP_URI, String.format(info.deeplinkCustomAppFormat, info.deeplinkScheme, eventId))

            description += String.format(context.resources.getString(R.string.watch_item), path) + "\n\n"
        }
        description += event.description
        values.put(CalendarContract.Events.DESCRIPTION, description)

        val uri = cr.insert(CalendarContract.Events.CONTENT_URI, values)

        if (uri != null) {
            // The new event id is the numeric last segment of the inserted URI. If the insert
            // fails or the segment is not a number, the result is null and no reminder row is
            // written.
            eventID = uri.lastPathSegment?.toLongOrNull()
            if (eventID != null) {
                addDefaultReminder(cr, eventID)
            }
        }
        return eventID
    }


    private fun writeEventViaIntent(event: EventInfo, activity: Activity) {
        val intent = Intent()
        intent.putExtra(CalendarContract.Events.TITLE, event.title)
        intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, event.startDate!!.time)
        intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, event.endDate!!.time)

        var description = ""
        val info = getDeeplinkInfo(activity)
        val eventId = event.channelId
        if (info.isEmpty.not() && eventId.isNotEmpty()) {
            val path = String.format(info.deeplinkUriFormat, info.deeplinkWebScheme, info.deeplinkWebHost, eventId)

            description += String.format(activity.resources.getString(R.string.watch_item), path) + "\n\n"
        }
        description += event.description
        // ACTION_EDIT with the event MIME type opens the calendar's editor prefilled with the
        // extras; the user decides whether to save.
        intent.type = CALENDAR_EVENT_MIMETYPE
        intent.action = Intent.ACTION_EDIT
        intent.putExtra(CalendarContract.Events.DESCRIPTION, description)
        intent.putExtra(CalendarContract.Events.EVENT_LOCATION, event.location)
        // Starting an intent that no activity can handle would throw, so a toast is shown instead.
        if (activity.packageManager.resolveActivity(intent, 0) != null) {
            activity.startActivity(intent)
        } else {
            showMessage(R.string.calendar_excuses, activity)
        }
    }

    @SuppressLint("MissingPermission")
    @RequiresPermission(android.Manifest.permission.WRITE_CALENDAR)
    private fun addDefaultReminder(contentResolver: ContentResolver, eventID: Long) {
        val values = ContentValues()
        // Adds an alert-method reminder 15 minutes before the event, attached to the event id just
        // inserted.
        values.put(CalendarContract.Reminders.MINUTES, 15)
        values.put(CalendarContract.Reminders.EVENT_ID, eventID)
        values.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT)
        contentResolver.insert(CalendarContract.Reminders.CONTENT_URI, values)
    }

    @SuppressLint("MissingPermission")
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private fun getCalendarId(context: Context): Long {
        val calendarProjection = arrayOf(CalendarContract.Calendars._ID)
        // Only calendars that are both visible and primary are considered. The !! throws if the
        // provider returns no cursor.
        val caldursor = context.contentResolver.query(CalendarContract.Calendars.CONTENT_URI, calendarProjection, CalendarContract.Calendars.VISIBLE + " = 1 AND " + CalendarContract.Calendars.IS_PRIMARY + " = 1 ", null, null)!!
        caldursor.use {
            // The first matching calendar's id is used; with no match, the method falls back to id
            // 1.
            return if (it.moveToFirst()) {
                it.getLong(0)
            } else 1
        }
    }
}
