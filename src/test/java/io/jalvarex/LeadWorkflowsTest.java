/*
 * Tests the workflow instances shown on a lead's page: editing one's stage, deal value and
 * assignee, and adding a workflow from the add screen. Several tests first change the fake
 * server's stored JSON to set up edge cases: a workflow with no accessible users, a workflow whose
 * stages vanish before saving, and a lead holding two instances of one workflow. Each test then
 * checks the stored instance and the page's workflow row, which reads "workflow · stage | Deal
 * value $N, Assigned to name".
 */
package io.jalvarex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.RadioButton;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import io.jalvarex.screnns.leadinfo.LeadInfoActivity;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class LeadWorkflowsTest extends OpenedLeadTest {

    /**
     * Reads the radio button of the laid-out row at that child position.
     */
    private static boolean checked(ListView list, int position) {
        return ((RadioButton) list.getChildAt(position).findViewById(R.id.icon_check)).isChecked();
    }

    /** Edits the lead's first workflow: the stage at stageRow, the deal, and the user at userRow. */
    private ActivityController<WorkflowEditActivity> editFirstWorkflow(ActivityController<LeadInfoActivity> screen) {
        // Waits until the workflow list has bound its first row, then taps that row's edit
        // control. Nothing is chosen here; the caller picks the stage, deal and user.
        RecyclerView list = screen.get().findViewById(R.id.list_workflow);
        waitUntil(() -> list.findViewHolderForAdapterPosition(0) != null);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.edit).performClick();
        return open(screen, WorkflowEditActivity.class);
    }

    @Test
    public void editsAWorkflowsStageDealAndAssignee() throws Exception {
        openLeads();
        ActivityController<LeadInfoActivity> screen = openLead("John Carter");
        WorkflowEditActivity edit = editFirstWorkflow(screen).get();
        assertShown(edit, R.id.lead_name, "John Carter", R.id.deal, "25000");
        ListView stages = edit.findViewById(R.id.list_stage);
        ListView users = edit.findViewById(R.id.list_user);
        // The four stages of the workflow are listed, and the instance's current stage (the third
        // row) and its assignee (the first user row) start checked.
        assertEquals(4, stages.getAdapter().getCount());
        assertTrue(checked(stages, 2));
        assertTrue(checked(users, 0));

        clickRow(stages, 3);
        type(edit, R.id.deal, "30000");
        clickRow(users, 1);
        click(edit, R.id.btn_save);
        back(screen, edit);
        // Returning to the page reloads its data, and the row is read only after that finishes.
        waitLoaded(screen.get());

        assertStored("instances", 1, "stage_id", 4, "deal_value", 30000, "assigned_to_id", 2);
        assertEquals("Sales Pipeline · Won | Deal value $30000, Assigned to Mark Manager", workflowRow(screen.get(), 0));
    }

    @Test
    public void workflowsOfALeadFoundBySearchShowTheirChanges() throws Exception {
        openLeads();
        // Wei Chen is reached through a search, so this test covers a lead opened from search
        // results.
        search("wei");
        ActivityController<LeadInfoActivity> screen = openLead("Wei Chen");
        WorkflowEditActivity edit = editFirstWorkflow(screen).get();
        clickRow((ListView) edit.findViewById(R.id.list_stage), 1);
        // A deal of just "." is saved as 0, shown below as "$0".
        type(edit, R.id.deal, ".");
        click(edit, R.id.btn_save);
        back(screen, edit);
        waitLoaded(screen.get());

        assertEquals(2, stored("instances", 4).get("stage_id").getAsInt());
        assertEquals("Sales Pipeline · Contacted | Deal value $0, Assigned to Uma User", workflowRow(screen.get(), 0));
        assertEquals(1, stored("instances", 8).get("stage_id").getAsInt());

        // and a workflow added to it shows on its screen
        click(screen.get(), R.id.add_workflow);
        // The second row of the selector is Support. The new instance gets id 9, belongs to lead
        // 3, and defaults to Alice Admin.
        LeadAddWorkflowAddActivity add = open(screen, LeadAddWorkflowAddActivity.class).get();
        clickRow((ListView) add.findViewById(R.id.listview_workflow_select), 1);
        click(add, R.id.btn_save);
        back(screen, add);
        waitLoaded(screen.get());
        assertEquals(3, stored("instances", 9).get("lead_id").getAsInt());
        assertEquals("Support · Open | Deal value $0, Assigned to Alice Admin", workflowRow(screen.get(), 1));
    }

    @Test
    public void addsAWorkflowWithDealAndAssignee() throws Exception {
        openLeads();
        ActivityController<LeadInfoActivity> screen = openLead("Wei Chen");
        click(screen.get(), R.id.add_workflow);
        ActivityController<LeadAddWorkflowAddActivity> addScreen = open(screen, LeadAddWorkflowAddActivity.class);
        LeadAddWorkflowAddActivity add = addScreen.get();

        // a workflow is required
        click(add, R.id.btn_save);
        // Saving with no workflow chosen only shows this toast and keeps the screen open.
        assertEquals("Please select workflow", latestToast());
        assertFalse(add.isFinishing());

        ListView workflows = add.findViewById(R.id.listview_workflow_select);
        // Two workflows are offered for Wei Chen. The first row is Renovations, stored as
        // workflow_id 2, and choosing it preselects Alice Admin.
        assertEquals(2, workflows.getAdapter().getCount());
        clickRow(workflows, 0);
        assertShown(add, R.id.tv_selected_lead, "Alice Admin");
        click(add, R.id.tv_selected_lead);
        // The second entry in the user picker is Mark Manager, stored as assigned_to_id 2.
        pick(addScreen, 1);
        assertShown(add, R.id.tv_selected_lead, "Mark Manager");
        type(add, R.id.deal, "1200");
        click(add, R.id.btn_save);
        back(screen, add);
        waitLoaded(screen.get());

        assertStored("instances", 9, "lead_id", 3, "workflow_id", 2, "deal_value", 1200,
                "assigned_to_id", 2);
        assertEquals("Renovations · Estimate | Deal value $1200, Assigned to Mark Manager", workflowRow(screen.get(), 1));
    }

    @Test
    public void switchingToAWorkflowWithNoUsersAddsItUnassigned() throws Exception {
        // JsonObject.add replaces workflow 3's accessible_ids with an empty array, so that
        // workflow has no users to assign.
        stored("workflows", 3).add("accessible_ids", new JsonArray());
        openLeads();
        ActivityController<LeadInfoActivity> screen = openLead("Wei Chen");
        click(screen.get(), R.id.add_workflow);
        LeadAddWorkflowAddActivity add = open(screen, LeadAddWorkflowAddActivity.class).get();
        ListView workflows = add.findViewById(R.id.listview_workflow_select);
        clickRow(workflows, 0);
        assertShown(add, R.id.tv_selected_lead, "Alice Admin");
        // Switching from the first workflow, which had preselected Alice Admin, to the user-less
        // one must drop that assignee, so the instance is stored with assigned_to_id null.
        clickRow(workflows, 1);
        type(add, R.id.deal, ".");
        click(add, R.id.btn_save);
        back(screen, add);

        assertStored("instances", 9, "lead_id", 3, "workflow_id", 3, "deal_value", 0, "assigned_to_id", null);
    }

    @Test
    public void aRefusedWorkflowShowsTheErrorAndStays() throws Exception {
        openLeads();
        ActivityController<LeadInfoActivity> screen = openLead("Wei Chen");
        click(screen.get(), R.id.add_workflow);
        LeadAddWorkflowAddActivity add = open(screen, LeadAddWorkflowAddActivity.class).get();
        clickRow((ListView) add.findViewById(R.id.listview_workflow_select), 0);
        // meanwhile Renovations loses its stages on the server
        stored("stages").asList().removeIf(stage -> stage.getAsJsonObject().get("workflow_id").getAsInt() == 2);
        click(add, R.id.btn_save);
        // The toast comes asynchronously after the save, so it is awaited rather than read at
        // once.
        waitUntil(() -> "Workflow has no stages".equals(latestToast()));
        assertFalse(add.isFinishing());
    }

    @Test
    public void twoInstancesOfOneWorkflowLeaveTheOtherWorkflowsAddable() throws Exception {
        // Copies instance 1 under id 9 and links it to lead 1, so John Carter holds two instances
        // of the same workflow. Adding a workflow must still be possible, because other workflows
        // remain.
        JsonObject second = stored("instances", 1).deepCopy();
        second.addProperty("id", 9);
        stored("instances").add(second);
        stored("leads", 1).getAsJsonArray("instance_ids").add(9);
        openLeads();
        LeadInfoActivity info = openLead("John Carter").get();
        assertTrue(info.findViewById(R.id.add_workflow).isEnabled());
    }
}
