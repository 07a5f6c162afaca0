/*
 * Extension functions and top-level helpers for Android views, menus, fragments, strings and time:
 * visibility and enablement toggles, layout and menu inflation, fragment replacement in
 * R.id.container, seconds and milliseconds conversion, UTC date formatting, and grouping a
 * LeadResponse's instances by workflow name. getHumanReadableDateTime relies on toMillis and the
 * private time, day and month helpers below it.
 */
package io.jalvarex.utility

import android.content.Context
import android.os.Build
import android.support.annotation.LayoutRes
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v7.widget.PopupMenu
import android.text.Html
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import io.jalvarex.R
import io.jalvarex.server.models.responses.LeadResponse
import java.io.File
import java.text.DateFormatSymbols
import java.util.Calendar
import java.util.TimeZone

/**
 * GONE removes the view from layout, while setVisibleOrInvisible uses INVISIBLE, which keeps its
 * space.
 */
fun View.setVisibility(visible: Boolean) {
    visibility = if (visible) View.VISIBLE else View.GONE
}

fun View.setVisibleOrInvisible(visible: Boolean) {
    visibility = if (visible) View.VISIBLE else View.INVISIBLE
}

fun View.setViewGone() {
    setVisibility(false)
}

fun View.setViewVisible() {
    setVisibility(true)
}

fun View.setScale(factor: Float) {
    scaleX = factor
    scaleY = factor
}

/**
 * Returns the value under the first key in iteration order; null for a null or empty map, and also
 * when that key maps to null.
 */
fun <K, V> Map<K, V>?.firstOrNull(): V? {
    if (this == null) return null
    return this[keys.firstOrNull() ?: return null]
}

fun Context.inflate(@LayoutRes resId: Int, parent: ViewGroup? = null, attachToRoot: Boolean = false): View {
    return LayoutInflater.from(this).inflate(resId, parent, attachToRoot)
}

/**
 * Keeps only digits and dots, so "$1,234.50" gives "1234.50" and then 1234.5; a minus sign is
 * dropped, and no digits or a second dot make toFloat throw NumberFormatException.
 */
fun String.pullOutFloat(): Float {
    var fl = ""
    for (c in this) {
        if (c in '0'..'9' || c == '.') fl += c
    }
    return fl.toFloat()
}

/**
 * Integer division truncates, so 1999 ms becomes 1 second.
 */
fun Long.toSeconds() = toLong() / 1000

val currentTimeSeconds: Long
    get() =
        System.currentTimeMillis() / 1000

/**
 * The receiver is a menu resource id; a PopupMenu supplies the Menu instance to inflate into, and
 * the popup is not shown here.
 */
fun Int.getMenu(root: View): Menu {
    val menu = PopupMenu(root.context, root).menu
    MenuInflater(root.context).inflate(this, menu)
    return menu
}

fun Menu.lastIndex() = size() - 1

val Menu.isNotEmpty get() = size() > 0

/**
 * Replaces whatever sits in R.id.container; with addToBackStack, pressing back restores the
 * previous fragment. commit() schedules the transaction rather than running it at once.
 */
fun FragmentManager.transact(fragment: Fragment, addToBackStack: Boolean = false) {
    val transaction =
        beginTransaction().replace(R.id.container, fragment)
    if (addToBackStack) {
        transaction.addToBackStack(null)
    }

    transaction.commit()
}

/**
 * Input is epoch seconds, read in UTC rather than the device zone; for example, 0 gives "Thu 1 Jan
 * 00:00" in an English locale.
 */
fun getHumanReadableDateTime(seconds: Long): String {
    val cal: Calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
    val currentDateCal: Calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
    cal.setTimeInMillis(seconds.toMillis())

    val hour = cal.get(Calendar.HOUR_OF_DAY)
    val minute = cal.get(Calendar.MINUTE)
    val month = cal.get(Calendar.MONTH)
    val day = cal.get(Calendar.DAY_OF_WEEK)
    val date = cal.get(Calendar.DAY_OF_MONTH)
    return "${getHumanReadableDay(day)} $date ${getHumanReadableMonth(month)} ${getHumanReadableTime(
        hour
    )}:${getHumanReadableTime(minute)}"
}

/**
 * Pads 0 to 9 with a leading zero, so 7 becomes "07".
 */
private fun getHumanReadableTime(time: Int): String {
    return if (time <= 9) "0$time" else time.toString()
}

/**
 * shortWeekdays is indexed by Calendar's 1-based DAY_OF_WEEK, where 1 is Sunday, so the value is
 * used directly.
 */
private fun getHumanReadableDay(day: Int): String {
    return DateFormatSymbols().shortWeekdays[day]
}

/**
 * shortMonths is 0-based like Calendar.MONTH, so 0 maps to January's short name.
 */
private fun getHumanReadableMonth(month: Int): String {
    return DateFormatSymbols().shortMonths[month]
}

fun Long.toMillis() = times(1000)

/**
 * Falls back to the first element when nothing matches; the result is null for an empty iterable.
 */
fun <T> Iterable<T>.findOrFirst(predicate: (T) -> Boolean): T? {
    return find(predicate) ?: firstOrNull()
}

fun View.setWidgetEnabled(isEnabled: Boolean) {
    this.isEnabled = isEnabled
    this.isClickable = isEnabled
    // Disabled widgets are also dimmed to 40% opacity.
    this.alpha = if (isEnabled) 1f else 0.4f
}

fun Fragment.toast(msg: String) {
    Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show()
}

fun String.getNullIfEmpty(): String? {
    return if (isEmpty()) null else this
}

/**
 * Treats zero as absent, so 0L yields null.
 */
fun Long.getNullIfEmtpy(): Long? {
    return if (this == 0L) null else this
}

fun String.getNameFromFilePath(): String? {
    return File(this).name
}

/**
 * Groups workflow ids under their workflow name in first-seen order; duplicate ids are kept, and a
 * null instances list yields an empty map.
 */
fun LeadResponse.getWorkflowList(): Map<String, List<Int>> {
    val map = mutableMapOf<String, MutableList<Int>>()
    this.instances?.forEach {
        val name = it.workflow_name
        // Creates the list the first time a name appears, so the add below always has a list to
        // add to.
        map[name] = map[name] ?: mutableListOf()
        map[name]?.add(it.workflow_id)
    }
    return map
}

fun TextView.setHtml(html: String) {
    // Html.FROM_HTML_MODE_COMPACT exists only from API 24 (N); older releases use the
    // single-argument fromHtml.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)

        setText(Html.fromHtml(html, Html.FROM_HTML_MODE_COMPACT))
    else
        setText(Html.fromHtml(html))
}
