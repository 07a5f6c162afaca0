/*
 * Keeps one app-owned calendar in the device calendar provider, and reads, adds and deletes events
 * in it. init looks up that calendar by owner account and creates it if it is missing. It stores
 * the calendar's row id in calendarID, which insertEvent writes into every new event, so init
 * should run before any insert. Writes go through a URI marked as coming from a sync adapter for
 * the app's account. Reads keep only events whose organizer matches the fixed string that
 * insertEvent sets. Failed inserts and deletes are logged with Timber, not thrown.
 */
package io.jalvarex.utility

import android.annotation.SuppressLint
import android.content.ContentResolver
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.provider.CalendarContract
import android.util.Pair
import io.jalvarex.screnns.calendar.EventCalendar
import io.jalvarex.tagview.Utils
import timber.log.Timber
import java.util.TimeZone

object CalendarUtil {
    /**
     * Stays -1 until init finds the calendar or insertGoGrowCalendar creates it; insertEvent uses
     * whatever value it holds at that moment.
     */
    private var calendarID:Long=-1

    /**
     * init calendar, search by owner account of calendar
     */
    @SuppressLint("MissingPermission")
    fun init(ctx: Context) {
        // Stays false when the cursor is empty or no row matches, and that case leads to creating
        // the calendar.
        var doesExists = false
        val cr = ctx.contentResolver

        val projection = arrayOf(
            CalendarContract.Calendars._ID, CalendarContract.Calendars.ACCOUNT_NAME,
            CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.Calendars.ACCOUNT_TYPE,
            CalendarContract.Calendars.OWNER_ACCOUNT, CalendarContract.Calendars.OWNER_ACCOUNT
        )

        val cursor = cr.query(CalendarContract.Calendars.CONTENT_URI, projection, null, null, null)
        if (!Utils.isCursorEmpty(cursor)) {
            while (cursor!!.moveToNext()) {
                val id = cursor.getInt(cursor.getColumnIndex(CalendarContract.Calendars._ID))
                // Rows are matched on the owner account; the first match wins because of the break
                // below.
                if ("calendar@app.example" == cursor.getString(cursor.getColumnIndex(CalendarContract.Calendars.OWNER_ACCOUNT))) {
                    calendarID = id.toLong()
                    doesExists = true
                    break
                }
            }
        }

        if (!doesExists) {
            insertGoGrowCalendar(ctx)
        }
        // A safe call is used because ContentResolver.query may return null.
        cursor?.close()
    }

    /***insert calendar with default name ClickHook calendar.
     */
    @SuppressLint("MissingPermission")
    fun insertGoGrowCalendar(ctx: Context): Set<Pair<String,String>>? {
        val resolver = ctx.contentResolver
        // The same text is used as both the internal name and the display name.
        val value = "ClickHook's calendar"
        val values = ContentValues()
        values.put(CalendarContract.Calendars.NAME, value)
        values.put(CalendarContract.Calendars.ACCOUNT_NAME, "calendar@app.example")
        values.put(CalendarContract.Calendars.ACCOUNT_TYPE, "com.google")
        values.put(
            CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
            value
        )
        // The root access level gives the app full control of this calendar.
        values.put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.CAL_ACCESS_ROOT)
        values.put(CalendarContract.Calendars.SYNC_EVENTS, 1)
        values.put(CalendarContract.Calendars.OWNER_ACCOUNT, "calendar@app.example")
        // The sync id is the current time in milliseconds, written as a decimal string.
        values.put(CalendarContract.Calendars._SYNC_ID, "" + System.currentTimeMillis())

        try {
            // parseId reads the trailing id segment of the URI the insert returns; if anything
            // throws, the error is logged and calendarID keeps its earlier value, which is -1 on a
            // first run.
            calendarID = ContentUris.parseId(resolver.insert(eventUriAsSyncAdapter(CalendarContract.Calendars.CONTENT_URI), values))
        }catch (e:Exception){
            Timber.e("error while inserting $e")
        }
        return null
    }

    /**
     * query by resolver passing projection string array containing column name of event table
     * @param ctx :application context
     */
    @SuppressLint("MissingPermission")
    fun getDataFromEventTable(ctx: Context): Set<EventCalendar> {
        val result  = mutableSetOf<EventCalendar>()
        val cr = ctx.contentResolver

        val projection = arrayOf(
            CalendarContract.Events._ID,
            CalendarContract.Events.TITLE,
            CalendarContract.Events.DESCRIPTION,
            CalendarContract.Events.DTSTART,
            CalendarContract.Events.ORGANIZER,
            CalendarContract.Events.STATUS
        )
        // No selection is passed, so this reads events from every calendar on the device; the
        // organizer check below narrows the result.
        val cursor = cr.query(
            CalendarContract.Events.CONTENT_URI,
            projection,
            null,
            null,
            null
        )
        if(!Utils.isCursorEmpty(cursor)){
            while (cursor!!.moveToNext()){
                val _id = cursor.getString(cursor.getColumnIndex(CalendarContract.Events._ID))
                val _title = cursor.getString(cursor.getColumnIndex(CalendarContract.Events.TITLE))
                val _description = cursor.getString(cursor.getColumnIndex(CalendarContract.Events.DESCRIPTION))
                // A null status becomes an empty string.
                val _eventStatus = cursor.getString(cursor.getColumnIndex(CalendarContract.Events.STATUS))?:""
                // DTSTART holds UTC milliseconds since the epoch.
                val _startTime = cursor.getLong(cursor.getColumnIndex(CalendarContract.Events.DTSTART))

                // gives the account which made the entry
                val organizer = cursor.getString(cursor.getColumnIndex(CalendarContract.Events.ORGANIZER))
                //add data of events only for goGrow account.
                //because other account like google may have same data event
                if("ClickHook"==organizer){
                    result.add(
                        EventCalendar(_id, _title, _description, _startTime, _eventStatus)
                    )
                }
            }
        }
        cursor?.close()
        return result
    }

    /***inserting event data by [CalendarContract.Events.CONTENT_URI] table of thy type event.
     * use [android.content.ContentValues] to pass addtional data in [CalendarContract.Events]
     * and ths data is passed to [ContentResolver] of [CalendarContract.Events] table uri
     *
     */
    fun insertEvent(ctx:Context, realTimeStamp:Long, title:String,description:String):String?{
        Timber.d("add: title is $title, description is $description, timestamp = $realTimeStamp")
        val cr = ctx.contentResolver
        val values = ContentValues()
        values.put(CalendarContract.Events.TITLE, title)
        values.put(CalendarContract.Events.DESCRIPTION, description)
        values.put(CalendarContract.Events.ALL_DAY, Utils.getSqlLiteBoolean(false))
        // If init has not set calendarID, the event is written with -1 as its calendar id.
        values.put(CalendarContract.Events.CALENDAR_ID, calendarID)
        values.put(CalendarContract.Events.DTSTART, realTimeStamp)
        // The end equals the start, so each event has zero length at the given timestamp.
        values.put(CalendarContract.Events.DTEND, realTimeStamp)
        // The provider requires a time zone for non-recurring events, so the device default zone
        // is used.
        values.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().id)
        // This organizer value is what getDataFromEventTable filters on, so events inserted here
        // show up there.
        values.put(CalendarContract.Events.ORGANIZER, "ClickHook")
        values.put(CalendarContract.Events._SYNC_ID, "" + System.currentTimeMillis())

        try {
            // The URI of the new row is not kept; the method returns null either way.
            cr.insert(eventUriAsSyncAdapter(CalendarContract.Events.CONTENT_URI),values)
        }catch (e:Exception){
            Timber.e("error while insertingL $e")
        }
        return null
    }

    /*** delete event based on id
     */
    fun deleteEvent(ctx: Context,id:String):String?{
        Timber.d("delete: title is $id")
        val cr = ctx.contentResolver
        try {
            // The id is bound through the "?" placeholder, so at most the row with that _ID is
            // removed; an id that matches nothing deletes zero rows.
            cr.delete(eventUriAsSyncAdapter(CalendarContract.Events.CONTENT_URI), CalendarContract.Events._ID + "=?", arrayOf(id))
        }  catch (e:Exception){
            Timber.e("error while insertingL $e")
        }
        return null
    }

    /**
     * marks the uri as called by a sync adapter for the app's calendar account
     */
    private fun eventUriAsSyncAdapter(inputUri: Uri): Uri {
        // Marking the caller as a sync adapter, with the account name and type, lets the provider
        // accept writes that only sync adapters may make, such as creating a calendar.
        return Uri.parse(inputUri.toString())
            .buildUpon()
            .appendQueryParameter(android.provider.CalendarContract.CALLER_IS_SYNCADAPTER, "true")
            .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, "calendar@app.example")
            .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, "com.google")
            .build()
    }
}
