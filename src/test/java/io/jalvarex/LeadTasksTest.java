/*
 * Exercises a lead's task screens: listing John Carter's task, ticking it complete, adding a task
 * and editing one. The add and edit tests share openTasks to reach the list, pickDue to drive the
 * date picker and then the time picker, and assertNameRequired to prove that an empty name blocks
 * saving. Each test checks what the fake server stored, compares the due value through timestamp.
 * The add test also grants the calendar permissions the add screen asks for and then reads the
 * event it wrote to the calendar provider.
 */
package io.jalvarex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Paint;
import android.provider.CalendarContract;
import android.support.design.widget.TextInputLayout;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import io.jalvarex.screnns.leadinfo.LeadInfoActivity;
import io.jalvarex.utility.Helper;

import java.util.Calendar;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

public class LeadTasksTest extends OpenedLeadTest {

    /**
     * Reaches the task list the way a user does: the leads list, John Carter's page, then its
     * tasks item.
     */
    private ActivityController<TaskActivity> openTasks() throws Exception {
        openLeads();
        ActivityController<LeadInfoActivity> screen = openLead("John Carter");
        click(screen.get(), R.id.tasks_item);
        return open(screen, TaskActivity.class);
    }

    /**
     * Waits for the row at that child position before reading its name view, because rows are laid
     * out after the adapter fills.
     */
    private static TextView taskName(ListView list, int position) {
        waitUntil(() -> list.getChildCount() > position);
        return list.getChildAt(position).findViewById(R.id.name);
    }

    /** Picks the date, then the time, in the pickers the due field opens. */
    private static Calendar pickDue(Activity screen, int year, int month, int day, int hour, int minute) {
        click(screen, R.id.due);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(year, month, day);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof TimePickerDialog);
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(hour, minute);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits until the time dialog has closed, so the screen has applied the picked due before
        // the caller asserts on it.
        waitUntil(() -> !time.isShowing());
        Calendar due = Calendar.getInstance();
        due.set(year, month, day, hour, minute);
        return due;
    }

    private static void assertNameRequired(Activity screen) {
        click(screen, R.id.btn_save);
        // String.valueOf turns a missing error into the text "null", so the assertion fails with a
        // readable message instead of throwing.
        assertEquals(screen.getString(R.string.error_field_required),
                String.valueOf(((TextInputLayout) screen.findViewById(R.id.description_layout)).getError()));
        // A refused save must keep the screen open.
        assertFalse(screen.isFinishing());
    }

    @Test
    public void listsTicksAndAddsTasksWithACalendarEvent() throws Exception {
        ActivityController<TaskActivity> tasksScreen = openTasks();
        ListView list = tasksScreen.get().findViewById(R.id.task_list);
        assertEquals(1, list.getAdapter().getCount());
        TextView first = taskName(list, 0);
        assertEquals("Call John about the proposal", first.getText().toString());
        // The row's note view shows the assignee, not the task's note text.
        assertEquals("Assigned to Alice Admin", text(list.getChildAt(0), R.id.note));

        // tick it complete
        list.getChildAt(0).findViewById(R.id.finish).performClick();
        waitUntil(() -> stored("tasks", 1).get("completed").getAsBoolean());
        waitUntil(() -> (taskName(list, 0).getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);

        click(tasksScreen.get(), R.id.btn_add);
        ActivityController<TaskAddActivity> addScreen = open(tasksScreen, TaskAddActivity.class);
        TaskAddActivity add = addScreen.get();
        // the calendar permissions are asked for, and granted
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(add).getNextStartedActivity().getAction());
        ShadowActivity.PermissionsRequest asked = shadowOf(add).getLastRequestedPermission();
        // The permissions are granted in the shadow application first, then the result callback is
        // called directly with three granted entries, standing in for the system dialog's answer.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        add.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});

        assertNameRequired(add);
        // The refused save must not have sent a create request.
        assertFalse(server.requests().contains("POST /api/tasks/"));
        type(add, R.id.description, "Send the contract");
        type(add, R.id.note, "Two signed copies");
        Calendar due = pickDue(add, 2031, 0, 15, 9, 30);
        // The field shows the picked due in Helper.toDayString's format.
        assertShown(add, R.id.due, Helper.toDayString(due));
        ((GridView) add.findViewById(R.id.labels_grid_view)).getChildAt(1).performClick();
        click(add, R.id.list_user);
        // The third entry in the user picker is Uma User, stored as assigned_to_id 3.
        pick(addScreen, 2);
        assertShown(add, R.id.list_user, "Uma User");
        click(add, R.id.btn_save);
        back(tasksScreen, add);

        // The new task gets id 6. The second label cell maps to "high", and assigned_by_id is 1.
        assertStored("tasks", 6, "name", "Send the contract", "description", "Two signed copies",
                "due", timestamp(due), "label", "high", "lead_id", 1, "assigned_to_id", 3,
                "assigned_by_id", 1);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Send the contract", taskName(list, 1).getText().toString());

        // the event in the phone's calendar
        try (Cursor events = add.getContentResolver().query(CalendarContract.Events.CONTENT_URI,
                new String[]{CalendarContract.Events.TITLE, CalendarContract.Events.DTSTART}, null, null, null)) {
            assertEquals(1, events.getCount());
            events.moveToFirst();
            assertEquals("Send the contract", events.getString(0));
            assertEquals(due.getTimeInMillis() / 60000, events.getLong(1) / 60000);
        }
    }

    @Test
    public void editsATaskAndSendsTheDueAsTheAddScreenDoes() throws Exception {
        ActivityController<TaskActivity> tasksScreen = openTasks();
        ListView list = tasksScreen.get().findViewById(R.id.task_list);
        // Called only to wait until the first row is laid out before tapping it.
        taskName(list, 0);
        list.getChildAt(0).performClick();
        ActivityController<TaskEditActivity> editScreen = open(tasksScreen, TaskEditActivity.class);
        TaskEditActivity edit = editScreen.get();
        assertShown(edit, R.id.description, "Call John about the proposal", R.id.note,
                "Walk through the roofing proposal.", R.id.list_user, "Alice Admin");

        type(edit, R.id.description, "");
        assertNameRequired(edit);
        type(edit, R.id.description, "Call John about the signed proposal");
        // Month 1 is February, so the due is 20 February 2031 at 16:45.
        Calendar due = pickDue(edit, 2031, 1, 20, 16, 45);
        ((GridView) edit.findViewById(R.id.labels_grid_view)).getChildAt(3).performClick();
        click(edit, R.id.list_user);
        // The second entry in the user picker is stored as assigned_to_id 2. The fourth label
        // cell, picked above, is stored as "low".
        pick(editScreen, 1);
        click(edit, R.id.btn_save);
        back(tasksScreen, edit);

        // The edit updates task 1 in place and sends its due in the same form the add screen uses.
        assertStored("tasks", 1, "name", "Call John about the signed proposal", "due", timestamp(due),
                "label", "low", "assigned_to_id", 2);
        assertEquals("Call John about the signed proposal", taskName(list, 0).getText().toString());
    }

    @Test
    public void aTaskSavedWithNoTimePickedHasNoDue() throws Exception {
        ActivityController<TaskActivity> tasksScreen = openTasks();
        click(tasksScreen.get(), R.id.btn_add);
        TaskAddActivity add = open(tasksScreen, TaskAddActivity.class).get();
        type(add, R.id.description, "Send the brochure");
        click(add, R.id.btn_save);
        back(tasksScreen, add);

        // When the pickers are never opened, the task is saved with a null due instead of a
        // default time.
        assertStored("tasks", 6, "name", "Send the brochure", "due", null);
    }
}
