/*
 * Tests adding a lead from the leads list. The first test checks that name and then phone are
 * required before any request is sent. It then attaches a workflow with a changed assignee and a
 * deal value through the workflow and user pickers, and saves. Last it checks the lead and its
 * workflow instance stored on the server and the new row at the top of the list. The second test
 * checks that a refusal from the server is shown as a toast.
 */
package io.jalvarex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.support.design.widget.TextInputLayout;

import com.google.gson.JsonObject;

import io.jalvarex.screnns.UniversalList;
import io.jalvarex.screnns.leads.LeadsActivity;

import org.junit.Test;

public class LeadAddTest extends LeadsAppTest {

    @Test
    public void addsTheLeadWithWorkflowAndAssigneeOnceNameAndPhoneAreGiven() throws Exception {
        LeadsActivity leads = openLeads();
        tap(leads, leads.getString(R.string.add));
        LeadAddActivity add = next(leads, LeadAddActivity.class);
        String required = add.getString(R.string.error_field_required);

        // Name is checked before phone: with both empty only the name error is asserted, and
        // filling the name moves the error to the phone field.
        tap(add, add.getString(R.string.save));
        assertEquals(required, String.valueOf(((TextInputLayout) add.findViewById(R.id.name_layout)).getError()));
        type(add, R.id.name, "Nina Ross");
        tap(add, add.getString(R.string.save));
        assertEquals(required, String.valueOf(((TextInputLayout) add.findViewById(R.id.phone_layout)).getError()));
        waitUntil(() -> true);
        // Neither refused save may reach the server.
        assertFalse(server.requests().toString().contains("POST /api/leads"));

        type(add, R.id.phone, "+15550101009");
        type(add, R.id.company, "Ross Florists");
        tap(add, add.getString(R.string.add_to_workflow));
        LeadAddWorkflowAddActivity workflow = next(add, LeadAddWorkflowAddActivity.class);
        tap(workflow, "Renovations");
        // The workflow's assignee starts as the signed-in user.
        assertEquals("Alice Admin", text(workflow, R.id.tv_selected_lead));
        click(workflow, R.id.tv_selected_lead);
        UniversalList users = next(workflow, UniversalList.class);
        tap(users, "Mark Manager");
        // The user list's result goes back to the workflow screen, and the workflow screen's
        // result then goes back to the add screen.
        returnResult(workflow, users);
        assertEquals("Mark Manager", text(workflow, R.id.tv_selected_lead));
        type(workflow, R.id.deal, "4200");
        tap(workflow, workflow.getString(R.string.save));
        returnResult(add, workflow);
        back(add, workflow);
        assertEquals("Renovations", text(add, R.id.workflow_name));
        // The deal is kept as a number, so the typed "4200" comes back as "4200.0".
        assertEquals("4200.0", text(add, R.id.deal));

        tap(add, add.getString(R.string.save));
        waitUntil(add::isFinishing);
        back(leads, add);
        settle(leads);

        // The new lead and its workflow instance both get id 9; the instance links lead 9 to
        // workflow 2, assigned to user 2, with a deal value of 4200.
        JsonObject lead = stored("leads", 9);
        assertEquals("Nina Ross", lead.get("name").getAsString());
        assertEquals("+15550101009", lead.get("phone").getAsString());
        assertEquals("Ross Florists", lead.get("company").getAsString());
        JsonObject instance = stored("instances", 9);
        assertEquals(9, instance.get("lead_id").getAsInt());
        assertEquals(2, instance.get("workflow_id").getAsInt());
        assertEquals(2, instance.get("assigned_to_id").getAsInt());
        assertEquals(4200, instance.get("deal_value").getAsInt());
        assertEquals("Nina Ross", shown(leads).get(0));
        // The row shows the workflow name and its stage joined by a middle dot.
        assertNotNull(find(row(leads, "Nina Ross"), "Renovations \u00b7 Estimate"));
    }

    @Test
    public void showsTheServersMessageWhenItRefusesTheLead() throws Exception {
        LeadsActivity leads = openLeads();
        tap(leads, leads.getString(R.string.add));
        LeadAddActivity add = next(leads, LeadAddActivity.class);
        // A name of one space gets past the screen's required check, so the refusal comes from the
        // server and its message is shown.
        type(add, R.id.name, " ");
        type(add, R.id.phone, "+15550101009");
        tap(add, add.getString(R.string.save));
        waitUntil(() -> "Name is required".equals(latestToast()));
    }
}
