/*
 * Checks the calendar screen end to end: tasks from the test server are written into the phone's
 * calendar provider, marked on the month view and listed for the selected day, and events added
 * through the add screen appear after a reload. Each test signs in, opens the calendar from the
 * main screen and then waits with synced. That wait needs both the expected number of task
 * requests and a hidden progress view. A test that changes the default time zone relies on
 * restoreZone to put it back afterwards.
 */
package io.jalvarex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.database.Cursor;
import android.provider.CalendarContract.Events;
import android.view.View;
import android.view.ViewGroup;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;

import io.jalvarex.screnns.calendar.AddEvent;
import io.jalvarex.screnns.calendar.CalendarActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class CalendarTest extends LeadPathsTest {

    /**
     * JUnit builds a fresh instance for each test, so this captures the zone in force before the
     * test body runs, and restoreZone can undo any change the test makes.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    @Before
    public void grantCalendar() {
        // Granted before each test so the screen can read accounts and read and write calendar
        // events without a permission prompt interrupting the flow.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS,
                Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
    }

    @Test
    public void firstVisitPutsTheTasksIntoThePhonesCalendarAndShowsThem() throws Exception {
        // A phone in New York shows the server's UTC times in its own zone.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        // Setting this task's due time to the current instant puts one task on today, which the
        // test then expects in the list without tapping a day.
        stored("tasks", 5).addProperty("due", timestamp(Calendar.getInstance()));
        MainActivity main = signIn();
        click(main, R.id.calendar_view);
        // One task request marks the first load, and the screen is used only after its progress
        // view is gone.
        CalendarActivity calendar = synced(open(main, CalendarActivity.class).get(), 1);
        // The provider query sorts by title, so this string is in alphabetical order whatever
        // order the tasks were inserted in.
        assertEquals("[Call John about the proposal, Send renovation estimate, Welcome call with Daniel]",
                phoneEvents().toString());
        // Today is the selected day: its task is listed without a tap.
        assertTrue(texts(calendar.findViewById(R.id.events_list)).contains("Welcome call with Daniel"));

        View day = showDay(calendar, 2030, Calendar.JUNE, 15);
        // A day that holds a task gets a custom background from the calendar's decorator, while
        // the next day, which has none, keeps it null.
        assertNotNull(field(day, "customBackground"));
        assertNull(field(showDay(calendar, 2030, Calendar.JUNE, 16), "customBackground"));
        // Tapping the cell selects the day, and the list is rebuilt with that day's title,
        // description and time in the phone's zone.
        day.performClick();
        List<String> listed = texts(calendar.findViewById(R.id.events_list));
        assertTrue(listed.toString(), listed.contains("Call John about the proposal"));
        assertTrue(listed.toString(), listed.contains("Walk through the roofing proposal."));
        assertTrue(listed.toString(), listed.contains("10:00 AM"));
    }

    @Test
    public void withoutItsUserTheCalendarShowsNoTasks() throws Exception {
        MainActivity main = signIn();
        // The server no longer knows the signed-in user.
        stored("users").remove(stored("users", 1));
        click(main, R.id.calendar_view);
        CalendarActivity calendar = next(main, CalendarActivity.class);
        // With no user the screen loads no tasks, so the progress view going away is the only sign
        // that the attempt has ended.
        waitUntil(() -> calendar.findViewById(R.id.progressView).getVisibility() == View.GONE);
        assertTrue(phoneEvents().isEmpty());
    }

    @Test
    public void anAddedEventShowsOnTheCalendar() throws Exception {
        MainActivity main = signIn();
        click(main, R.id.calendar_view);
        ActivityController<CalendarActivity> screen = open(main, CalendarActivity.class);
        // Waits for the first load before adding, so that the later reload can be told apart by
        // its count of two.
        synced(screen.get(), 1);
        click(screen.get(), R.id.btn_add);
        AddEvent add = next(screen.get(), AddEvent.class);

        // A past time and an empty title are refused.
        pickDate(add, 2020, Calendar.JUNE, 16);
        // The time is checked before the title: the 2020 date is refused with the time message
        // although the title is still empty.
        click(add, R.id.btn_save);
        assertEquals("event time less then current", latestToast());
        pickDate(add, 2030, Calendar.JUNE, 16);
        // The chosen date is shown as day, short month name and year.
        assertEquals("16 Jun 2030", text(add, R.id.date));
        click(add, R.id.time);
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(10, 30);
        time.getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Used after each dialog so that the label is read only once the dialog's click has been
        // handled.
        waitUntil(() -> true);
        assertEquals("10:30 AM", text(add, R.id.time));
        click(add, R.id.btn_save);
        // With a future time set, the empty title is now the reason for refusal, and the screen
        // stays open.
        assertEquals("event title is null", latestToast());
        assertFalse(add.isFinishing());

        type(add, R.id.msgEvent, "Site visit");
        type(add, R.id.msgDescriptoin, "Bring the samples");
        click(add, R.id.btn_save);
        // Saving writes straight to the phone's calendar and closes the add screen, before the
        // calendar screen reloads anything.
        assertTrue(add.isFinishing());
        assertTrue(phoneEvents().contains("Site visit"));

        // Pausing and resuming the calendar screen makes it fetch the tasks again, which is the
        // second request synced waits for.
        screen.pause().resume();
        CalendarActivity calendar = synced(screen.get(), 2);
        showDay(calendar, 2030, Calendar.JUNE, 16).performClick();
        List<String> listed = texts(calendar.findViewById(R.id.events_list));
        assertTrue(listed.toString(), listed.contains("Site visit") && listed.contains("Bring the samples")
                && listed.contains("10:30 AM"));
    }

    /**
     * Opens the date dialog from the date field, sets the date and confirms it; the month is
     * zero-based as in Calendar, so June is passed as Calendar.JUNE.
     */
    private static void pickDate(AddEvent add, int year, int month, int day) {
        click(add, R.id.date);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(year, month, day);
        date.getButton(Dialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> true);
    }

    /** Waits until the screen has loaded the user's tasks and put them into the phone's calendar. */
    private CalendarActivity synced(CalendarActivity calendar, int loads) {
        // The count is compared for equality, so waiting for one load would not pass once a second
        // load has already happened.
        waitUntil(() -> count("GET /api/tasks/?concerning=1") == loads
                && calendar.findViewById(R.id.progressView).getVisibility() == View.GONE);
        return calendar;
    }

    /** The titles of the events in the phone's calendar. */
    private static List<String> phoneEvents() {
        List<String> titles = new ArrayList<>();
        // Only the title column is read, and try-with-resources closes the cursor whether the loop
        // ends or throws.
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(Events.CONTENT_URI,
                new String[]{Events.TITLE}, null, null, Events.TITLE)) {
            while (c.moveToNext()) {
                titles.add(c.getString(0));
            }
        }
        return titles;
    }

    /** Turns the calendar to the day's month, as a swipe would, and returns that day's cell. */
    private static View showDay(CalendarActivity activity, int year, int month, int day) throws Exception {
        MaterialCalendarView calendar = activity.findViewById(R.id.calendarView);
        CalendarDay date = CalendarDay.from(year, month, day);
        // Passing false skips the page animation, since the swipe itself is not under test.
        calendar.setCurrentDate(date, false);
        waitUntil(() -> true);
        // A month page also shows days of the neighbouring months, so the same date can have
        // several cells, and only the one marked as in the month is taken.
        for (View v : all(calendar)) {
            if (v.getClass().getSimpleName().equals("DayView") && date.equals(field(v, "date"))
                    && Boolean.TRUE.equals(field(v, "isInMonth"))) {
                return v;
            }
        }
        throw new AssertionError("no cell for " + date);
    }

    /**
     * Collects the view and all its descendants depth first, each parent before its children; a
     * view that is not a group yields a one-element list.
     */
    private static List<View> all(View view) {
        List<View> out = new ArrayList<>();
        out.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(all(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }

    /**
     * Reads a private field by reflection; getDeclaredField looks only at the object's own class,
     * so a field declared in a superclass throws NoSuchFieldException.
     */
    private static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }
}
