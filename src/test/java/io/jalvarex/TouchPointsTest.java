/*
 * Drives an opened lead's touch-point screens under Robolectric, using helpers it inherits from
 * OpenedLeadTest. Each test first sets up or changes the stored data. It then reaches the list
 * through openTouchPoints, which waits until the adapter holds the expected number of rows. Rows
 * are read through row and shown. The add or edit screen is saved through save, which returns to
 * the list and waits for its new row count. Assertions cover both the rows on screen and the
 * records stored on the server side.
 */
package io.jalvarex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import io.jalvarex.screnns.leadinfo.LeadInfoActivity;
import io.jalvarex.screnns.touchpoints.AddTouchPointActivity;
import io.jalvarex.screnns.touchpoints.TouchPointActivity;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class TouchPointsTest extends OpenedLeadTest {

    /**
     * Opens the lead's info screen, taps its touch-points task and waits until the list's adapter
     * reports exactly count items, so callers read rows only after the load has finished.
     */
    private ActivityController<TouchPointActivity> openTouchPoints(String lead, int count) throws Exception {
        openLeads();
        ActivityController<LeadInfoActivity> screen = openLead(lead);
        click(screen.get(), R.id.touch_points_task);
        ActivityController<TouchPointActivity> touchPoints = open(screen, TouchPointActivity.class);
        RecyclerView list = touchPoints.get().findViewById(R.id.emailsList);
        waitUntil(() -> list.getAdapter().getItemCount() == count);
        return touchPoints;
    }

    /** A row of the list: kind, response, label and note. */
    private static View row(TouchPointActivity screen, int position) {
        RecyclerView list = screen.findViewById(R.id.emailsList);
        // A row that is off screen has no bound view holder, and findViewHolderForAdapterPosition
        // gives null for it; scrolling first, then waiting for layout, makes the holder exist.
        list.scrollToPosition(position);
        waitUntil(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Joins the row's four fields with " | " in the order given by row's comment, for example
     * "call | RESPONSE: No Answer | Called once | Left a voicemail.".
     */
    private static String shown(TouchPointActivity screen, int position) {
        View row = row(screen, position);
        return text(row, R.id.touchPointLabelTxt) + " | " + text(row, R.id.layoutSmsFromTxt) + " | "
                + text(row, R.id.layoutSmsToTxt) + " | " + text(row, R.id.layoutSmsMsgTxt);
    }

    /** Chooses the option at position in the dialog the button opens. */
    private static void choose(Activity screen, int button, int position) {
        click(screen, button);
        // Reads the most recent dialog Robolectric recorded, so this must follow straight after
        // the click that opens it; position is the option's child index in the radio group.
        RadioGroup options = ShadowDialog.getLatestDialog().findViewById(R.id.radio_group);
        options.getChildAt(position).performClick();
    }

    private void save(ActivityController<TouchPointActivity> list, AddTouchPointActivity add, int count) {
        // For an edit the row count stays the same, which is why editsATouchPointFromItsRow passes
        // 2.
        shadowOf(add).clickMenuItem(R.id.action_add);
        back(list, add);
        RecyclerView rows = list.get().findViewById(R.id.emailsList);
        waitUntil(() -> rows.getAdapter().getItemCount() == count);
    }

    @Test
    public void listsAndAddsATouchPoint() throws Exception {
        ActivityController<TouchPointActivity> list = openTouchPoints("John Carter", 2);
        assertEquals("call | RESPONSE: No Answer | Called once | Left a voicemail.", shown(list.get(), 0));
        assertEquals("email | RESPONSE: Opened Email | Green | Opened the proposal.", shown(list.get(), 1));

        shadowOf(list.get()).clickMenuItem(R.id.action_add);
        AddTouchPointActivity add = open(list, AddTouchPointActivity.class).get();
        ViewGroup radios = add.findViewById(R.id.addTouchRadioPoints);
        // The workflow radio group is added only after the lead's workflows load, hence the wait
        // for a single child.
        waitUntil(() -> radios.getChildCount() == 1);
        RadioGroup workflows = (RadioGroup) radios.getChildAt(0);
        assertEquals(2, workflows.getChildCount());
        assertEquals("Renovations", ((RadioButton) workflows.getChildAt(1)).getText().toString());
        workflows.getChildAt(1).performClick();
        choose(add, R.id.btnKndOfTouch, 1);
        assertShown(add, R.id.kndOfTouchSubTitle, "Meeting", R.id.responseTouchSubTitle, "Met");
        choose(add, R.id.btnResponseTouchPoints, 1);
        assertShown(add, R.id.responseTouchSubTitle, "No Show", R.id.greenBtnLabelName, "Green");
        // A second tap on the chosen label takes it off again.
        click(add, R.id.calledTwiceBtn);
        click(add, R.id.calledTwiceBtn);
        click(add, R.id.touchDayPlusBtn);
        click(add, R.id.touchHourPlusBtn);
        assertShown(add, R.id.touchDayLabel, "1 days", R.id.touchHourLabel, "2 hours");
        type(add, R.id.msgEventDescription, "Rescheduled to Friday");
        save(list, add, 3);

        // The stored remind_after_seconds is 86400 + 2 * 3600 = 93600, from the one day and two
        // hours chosen above. The label is null because the second tap undid the first. Record id
        // 5 is one more than the highest stored id, as CrmApi.nextId computes it.
        assertStored("touchpoints", 5, "lead_id", 1, "workflow_id", 2, "of_type", "meeting",
                "response", "No Show", "label", null, "remind_after_seconds", 86400 + 2 * 3600,
                "user_id", 1);
        String added = shown(list.get(), 2);
        // Only the start and the end of the row text are compared; the label column between them
        // is left unchecked.
        assertTrue(added, added.startsWith("meeting | RESPONSE: No Show |") && added.endsWith("| Rescheduled to Friday"));
    }

    @Test
    public void editsATouchPointFromItsRow() throws Exception {
        ActivityController<TouchPointActivity> list = openTouchPoints("John Carter", 2);
        row(list.get(), 0).findViewById(R.id.touchEditItem).performClick();
        AddTouchPointActivity edit = open(list, AddTouchPointActivity.class).get();
        // The form is filled once the stored touch point has loaded, so the test waits for the
        // note text before it checks the other fields.
        waitUntil(() -> "Left a voicemail.".equals(text(edit.getWindow().getDecorView(), R.id.msgEventDescription)));
        assertShown(edit, R.id.kndOfTouchSubTitle, "call", R.id.responseTouchSubTitle, "No Answer",
                R.id.touchHourLabel, "24 hours");
        choose(edit, R.id.btnResponseTouchPoints, 1);
        click(edit, R.id.calledTwiceBtn);
        type(edit, R.id.msgEventDescription, "Called back, interested");
        save(list, edit, 2);

        // An edit is sent as a PUT to the record's own id. saveTouchpoint then merges the fields
        // into the stored record instead of adding a new one.
        assertTrue(server.requests().contains("PUT /api/touchpoints/1"));
        // remind_after_seconds stays 86400, matching the "24 hours" shown before the edit.
        assertStored("touchpoints", 1, "response", "Connected", "of_type", "call", "workflow_id", 1,
                "remind_after_seconds", 86400);
        assertEquals("call | RESPONSE: Connected | called twice | Called back, interested", shown(list.get(), 0));
    }

    @Test
    public void aLeadWithNoWorkflowGetsTheWarning() throws Exception {
        // Wei Chen's only workflow is taken off before the app starts
        stored("leads", 3).add("instance_ids", new JsonArray());
        // The break ends the loop right after the removal, so the iterator never steps on over the
        // changed array.
        for (JsonElement instance : stored("instances")) {
            if (instance.getAsJsonObject().get("lead_id").getAsInt() == 3) {
                stored("instances").remove(instance);
                break;
            }
        }
        ActivityController<TouchPointActivity> list = openTouchPoints("Wei Chen", 0);
        assertTrue(list.get().findViewById(R.id.emptyLabel).isShown());
        shadowOf(list.get()).clickMenuItem(R.id.action_add);
        assertEquals("you need at least one workflow", latestToast());
        // The toast takes the place of the add screen; no activity is started.
        assertNull(shadowOf(list.get()).getNextStartedActivity());
    }

    @Test
    public void aReusedRowShowsNoReminderOfAnEarlierTouchPoint() throws Exception {
        // six more touch points that remind after two hours, then twelve that don't
        for (int i = 0; i < 18; i++) {
            // The copies of touch point 1 get ids 5 to 22, so the lead lists 2 + 18 = 20 rows.
            // Copies 0 to 5 (rows 2 to 7) remind after 7200 seconds, and the rest remind after
            // none.
            JsonObject more = stored("touchpoints", 1).deepCopy();
            more.addProperty("id", 5 + i);
            more.addProperty("set_reminder", i < 6);
            more.addProperty("remind_after_seconds", i < 6 ? 7200 : 0);
            stored("touchpoints").add(more);
        }
        ActivityController<TouchPointActivity> list = openTouchPoints("John Carter", 20);
        // Row 2 is the first copy; its 7200 seconds show as 2 hours.
        assertEquals("Reminder after 2 hour(s)", text(row(list.get(), 2), R.id.layoutSmsBottomLabelTxt));
        // Rows 8 to 19 are reached by scrolling, so their views can be recycled from rows that
        // showed a reminder. Each of them must show an empty bottom label.
        for (int position = 8; position < 20; position++) {
            assertEquals("row " + position, "", text(row(list.get(), position), R.id.layoutSmsBottomLabelTxt));
        }
    }
}
