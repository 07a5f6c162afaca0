/*
 * Shows a month calendar whose days are marked when the device calendar holds events on them, and
 * lists the selected day's events in a bottom sheet. Once the calendar permissions are held,
 * calendarActions fetches server tasks and reconciles them with the device event table: it deletes
 * unmatched events, inserts unmatched tasks, then rereads the table into events. That shared list
 * feeds both the day decorator and the list of events under the calendar. onResume resets the
 * selection to today and redraws the list, and after the add screen it runs the whole sync again.
 */
package io.jalvarex.screnns.calendar

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.provider.CalendarContract
import android.support.constraint.ConstraintLayout
import android.support.design.widget.BottomSheetBehavior
import android.support.design.widget.CoordinatorLayout
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.prolificinteractive.materialcalendarview.CalendarDay
import com.prolificinteractive.materialcalendarview.DayViewDecorator
import com.prolificinteractive.materialcalendarview.DayViewFacade
import com.prolificinteractive.materialcalendarview.MaterialCalendarView
import io.jalvarex.R
import io.jalvarex.screnns.BaseActivity
import io.jalvarex.server.NetworkManager
import io.jalvarex.utility.AppData
import io.jalvarex.utility.CalendarUtil
import io.jalvarex.utility.Helper
import java.text.DateFormatSymbols
import java.util.ArrayList
import java.util.Calendar
import java.util.concurrent.TimeUnit
import pub.devrel.easypermissions.AfterPermissionGranted
import pub.devrel.easypermissions.EasyPermissions
import timber.log.Timber

/**
 * Also acts as the EasyPermissions callback target, so permission results forwarded in
 * onRequestPermissionsResult reach this activity.
 */
class CalendarActivity : BaseActivity(), EasyPermissions.PermissionCallbacks {
    companion object {
        val TAG = "CalendarActivity_"
        private const val REQUEST_PERMISSION_CALENDAR = 1001
    }

    private var root: CoordinatorLayout? = null
    private var bottomSheetLayout: ConstraintLayout? = null
    private var mBottomSheetBehavior: BottomSheetBehavior<ConstraintLayout>? = null
    private var calendarView: MaterialCalendarView? = null
    private var eventsList: LinearLayout? = null
    /**
     * Set when the add screen is opened, so the next onResume knows to sync again and pick up the
     * new event.
     */
    private var startAddEvent = false

    private val btnAddListener = View.OnClickListener {
        startAddEvent = true
        val intent = Intent(this, AddEvent::class.java)
        startActivity(intent)
    }

    /**
     * Events read from the device calendar on the last sync; filled only in updateTasks and read
     * by the day decorator and initEventsOnScreen.
     */
    var events: MutableList<EventCalendar> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_calendar)
        root = findViewById(R.id.root)
        bottomSheetLayout = findViewById(R.id.include)
        calendarView = findViewById(R.id.calendarView)
        eventsList = findViewById(R.id.events_list)
        // Posted so the sheet is sized after layout, when root and calendar heights are measured
        // rather than zero.
        root!!.post { initBottomBar() }
        findViewById<View>(R.id.btn_add).run {
            setOnClickListener(btnAddListener)
            // Returns false, so touches are not consumed and the click listener still fires.
            setOnTouchListener { _, _ -> false }
        }
        // The calendar widget starts on the current month, so the first title is that month and
        // year.
        configureToolbar(getTitle(calendarView!!.currentDate))
        calendarAccessGranted()
    }

    private fun initBottomBar() {
        mBottomSheetBehavior = BottomSheetBehavior.from(bottomSheetLayout!!)
        // Peek height fills the space below the calendar: with a root of 1800 px, a calendar 1000
        // px tall at y = 200, the sheet peeks 600 px.
        mBottomSheetBehavior!!.peekHeight = (root!!.height - calendarView!!.height - calendarView!!.y).toInt()
        mBottomSheetBehavior!!.setBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                // Sends a hidden sheet back to collapsed, so the user can never swipe the list
                // away entirely.
                if (newState == BottomSheetBehavior.STATE_HIDDEN) mBottomSheetBehavior!!.state = BottomSheetBehavior.STATE_COLLAPSED
            }

            override fun onSlide(bottomSheet: View, slideOffset: Float) {
            }
        })
    }

    override fun onResume() {
        super.onResume()
        // onResume also runs right after onCreate, but the flag is false then, so only a return
        // from the add screen triggers a second sync.
        if (startAddEvent) {
            calendarAccessGranted()
            startAddEvent = false
        }
        // Runs on every resume, so the selection goes back to today each time the screen returns.
        initCalendarView()
        initEventsOnScreen(calendarView!!.selectedDate)
    }

    fun getMonth(month: Int): String {
        // Indexes the short month names directly with the given value, so 0 yields the first
        // entry, such as "Jan" in an English locale.
        return DateFormatSymbols().shortMonths[month]
    }

    fun getTitle(day: CalendarDay): String {
        return getMonth(day.month) + " " + day.year
    }

    private fun initCalendarView() {
        calendarView!!.setWeekDayLabels(arrayOf<CharSequence>("S", "M", "T", "W", "T", "F", "S"))
        calendarView!!.setTopbarVisible(false)
        calendarView!!.setShowOtherDates(MaterialCalendarView.SHOW_NONE)
        // Keeps the toolbar title in step with the page being shown; does nothing when there is no
        // action bar.
        calendarView!!.setOnMonthChangedListener { widget, date ->
            val toolbar = supportActionBar ?: return@setOnMonthChangedListener
            toolbar.title = getTitle(calendarView!!.currentDate)
        }
        calendarView!!.selectedDate = CalendarDay.from(Calendar.getInstance())
    }

    /**
     * Picks events whose year, month and day all equal the given day; time of day is ignored.
     */
    private fun initEventsOnScreen(day: CalendarDay) {
        val selectedEvents = ArrayList<EventCalendar>()
        val year = day.year
        val month = day.month
        val dayOfMonth = day.day
        for (event in events) {
            if (year == event.year && month == event.month && dayOfMonth == event.day) {
                selectedEvents.add(event)
            }
        }
        showEventsOnScreen(selectedEvents)
    }

    private fun showEventsOnScreen(events: List<EventCalendar>) {
        eventsList!!.removeAllViews()
        // An empty day leaves the list blank, with no heading inflated.
        if (events.isEmpty()) return
        // One heading row, then one row per event in the order they appear in events.
        eventsList!!.addView(View.inflate(this, R.layout.item_calendar_title, null))
        for (event in events) {
            val eventView = View.inflate(this, R.layout.item_calendar_event, null)
            val title = eventView.findViewById<TextView>(R.id.event_title)
            val description = eventView.findViewById<TextView>(R.id.event_description)
            val time = eventView.findViewById<TextView>(R.id.event_time)
            title.text = event.name
            description.text = event.descriptoin
            time.text = event.time
            eventsList!!.addView(eventView)
        }
    }

    /**
     * Called from onCreate, from onResume after adding, and by EasyPermissions once all three
     * permissions are granted; without them it only asks.
     */
    @AfterPermissionGranted(REQUEST_PERMISSION_CALENDAR)
    fun calendarAccessGranted() {
        if (EasyPermissions.hasPermissions(this, Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)) {
            calendarActions()
        } else {
            EasyPermissions.requestPermissions(this, "This app needs to access your Google account (via Contacts).",
                    REQUEST_PERMISSION_CALENDAR, Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)
        }
    }

    /**
     * The lint check is suppressed because this method is reached only after calendarAccessGranted
     * has confirmed the permissions.
     */
    @SuppressLint("MissingPermission")
    private fun calendarActions() {
        // The progress indicator is hidden again inside the network callback, so it stays up for
        // the whole fetch.
        showProgress(true)
        CalendarUtil.init(this)
        NetworkManager.getTasks { tasks ->
            showProgress(false)
            // Logs -1 when the server returned no list, as distinct from an empty one.
            Timber.d("tasks size is ${tasks?.size ?: -1}")
            // Cleared before anything else, so a null result leaves no days marked and an empty
            // list on screen.
            events.clear()
            if (tasks != null) updateTasks(tasks)
            // Sets the date listener and adds the decorator only after events is refilled, so
            // marked days reflect this sync.
            updateCalendars()
            initEventsOnScreen(calendarView!!.selectedDate)
        }
    }

    private fun updateTasks(tasks: List<AppData.Task>) {
        val tasksWithEvents: MutableList<AppData.Task> = ArrayList()
        // Read before any delete or insert; the set itself is not changed by the loops below.
        val localEvents = CalendarUtil.getDataFromEventTable(this).toMutableSet()

        // Both lists come from the same snapshot, matched with eventEquals: tasks with no matching
        // event are added, events with no matching task are removed.
        val tasksToAdd = getTasksToAdd(tasks, localEvents)
        val tasksToRemove = getTasksToRemove(tasks, localEvents)

        Timber.d("tasksToAdd ${tasksToAdd.size}")
        Timber.d("tasksToRemove ${tasksToRemove.size}")

        // only tasks due within the last 30 days or later are added
        val cutoffTime = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(30)


        // Deletion runs before insertion and uses the snapshot's ids.
        for (event in tasksToRemove) {
            CalendarUtil.deleteEvent(this, event.id)
        }

        for (task in tasksToAdd) {
            // A task without a due time cannot be placed on the calendar, so it is skipped.
            if (task.due.isNullOrEmpty()) continue
            val millis = Helper.convertServerTimeToMillisWithGMT(task.due)
            // Strictly later: a task due exactly at the cutoff is not inserted.
            if (cutoffTime < millis) {
                CalendarUtil.insertEvent(this, millis, task.name, task.description)
            }
        }

        tasksWithEvents.addAll(tasksToAdd)

        for (task in tasks) {
            for (local in localEvents) {
                if (eventEquals(local, task)) {
                    tasksWithEvents.add(task)
                    break
                }
            }
        }
        // Read again, so the events just inserted show and the deleted ones do not.
        events.addAll(CalendarUtil.getDataFromEventTable(this))
    }

    /**
     * Returns device events not matched by any task, skipping those whose status text equals the
     * confirmed status value.
     */
    private fun getTasksToRemove(tasks: List<AppData.Task>, localEvents: MutableSet<EventCalendar>): MutableList<EventCalendar> {
        val tasksToRemove: MutableList<EventCalendar> = mutableListOf()
        for (local in localEvents) {
            // Events added on the add screen (status confirmed) are kept even when no task matches
            // them.
            if (local.status == CalendarContract.Events.STATUS_CONFIRMED.toString()) continue
            var equal = false
            for (task in tasks) {
                if (eventEquals(local, task)) {
                    equal = true
                    break
                }
            }
            if (!equal) {
                tasksToRemove.add(local)
            }
        }
        return tasksToRemove
    }

    /**
     * Returns tasks with no matching device event; with an empty snapshot every task is returned.
     */
    private fun getTasksToAdd(tasks: List<AppData.Task>, localEvents: MutableSet<EventCalendar>): MutableList<AppData.Task> {
        val tasksToAdd: MutableList<AppData.Task> = mutableListOf()
        for (task in tasks) {
            var equal = false
            for (local in localEvents) {
                if (eventEquals(local, task)) {
                    equal = true
                    break
                }
            }
            if (!equal) {
                tasksToAdd.add(task)
            }
        }
        return tasksToAdd
    }

    /**
     * A match needs equal name, equal descriptoin and description, a non-empty due time, and an
     * event timestamp equal to that due time in millis; a one-millisecond difference counts as a
     * different event.
     */
    private fun eventEquals(l: EventCalendar, t: AppData.Task): Boolean {
        return l.name == t.name
                && l.descriptoin == t.description
                && !t.due.isNullOrEmpty()
                && l.timestamp == Helper.convertServerTimeToMillisWithGMT(t.due)
    }

    private fun updateCalendars() {
        // Selecting a day redraws the list under the calendar from the current events.
        calendarView!!.setOnDateChangedListener { widget, date, selected ->
            initEventsOnScreen(date)
        }
        calendarView!!.addDecorator(object : DayViewDecorator {
            // Scans every event for each day the widget asks about, so cost grows with the number
            // of events times visible days.
            override fun shouldDecorate(day: CalendarDay): Boolean {
                val year = day.year
                val month = day.month
                val dayOfMonth = day.day
                for (event in events) {
                    if (year == event.year && month == event.month && dayOfMonth == event.day) {
                        return true
                    }
                }
                return false
            }

            override fun decorate(view: DayViewFacade) {
                // Marks each matching day with the event drawable as its background.
                view.setBackgroundDrawable(resources.getDrawable(R.drawable.ic_calendar_event))
            }
        })
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String?>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Forwards the result so EasyPermissions can invoke the @AfterPermissionGranted method
        // when all permissions are granted.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }

    override fun onPermissionsDenied(requestCode: Int, perms: List<String?>) {
    }


    override fun onPermissionsGranted(requestCode: Int, perms: List<String?>) {
    }

}
