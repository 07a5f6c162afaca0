/*
 * Walks the recipient chooser reached from the SMS tile through its four types (all leads, leads
 * of a workflow, leads of a workflow stage and picked leads), pressing its button after each
 * choice. Each press is checked by assertChoice, which reads the started SMS intent and the static
 * recipient list the chooser leaves behind. Since every expected id set differs and is compared
 * exactly, each press must yield only the latest choice's recipients.
 */
package io.jalvarex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import io.jalvarex.adapter.sms.Person;
import io.jalvarex.screnns.sms.LeadSelectedActivity;
import io.jalvarex.screnns.sms.LeadSelectedData;
import io.jalvarex.screnns.sms.SmsActivity;
import io.jalvarex.screnns.sms.WorkflowSelectedManager;

import java.util.Arrays;
import java.util.TreeSet;

import org.junit.Test;

public class RecipientsTest extends LeadPathsTest {

    @Test
    public void choosesEveryLeadAWorkflowAStageOrPickedLeads() throws Exception {
        MainActivity main = signIn();
        click(main, R.id.sms_view);
        LeadSelectedActivity screen = next(main, LeadSelectedActivity.class);
        RecyclerView types = screen.findViewById(R.id.typesList);
        RecyclerView workflows = screen.findViewById(R.id.workflowsList);

        // Every lead is the first choice: each lead that is not archived and has a phone.
        row(types, "All leads");
        // Type index 0 with no workflow or stage; lead 7 is the one left out.
        assertChoice(screen, 0, null, null, 1, 2, 3, 4, 5, 6, 8);

        // Type indexes follow the rows: 1 for a workflow, 2 for a stage, 3 for picked leads.
        row(types, "Leads of a workflow").performClick();
        row(workflows, "Renovations").performClick();
        assertChoice(screen, 1, "Renovations", null, 1, 4);

        row(types, "Leads of a workflow stage").performClick();
        row(workflows, "Sales Pipeline").performClick();
        row(screen.findViewById(R.id.stagesList), "New").performClick();
        assertChoice(screen, 2, "Sales Pipeline", "New", 3, 8);

        row(types, "Selected leads").performClick();
        // With nothing picked yet, the button only shows a toast and starts no screen.
        click(screen, R.id.btnSelected);
        assertEquals(screen.getString(R.string.choose_recipients), latestToast());
        assertNull(shadowOf(screen).getNextStartedActivity());
        RecyclerView leads = screen.findViewById(R.id.leadsList);
        row(leads, "Wei Chen").performClick();
        row(leads, "Maria Lopez").performClick();
        assertChoice(screen, 3, null, null, 2, 3);
        // personsList is static; names go into a TreeSet so the check ignores picking order and
        // prints them sorted.
        TreeSet<String> names = new TreeSet<>();
        for (Person person : LeadSelectedActivity.personsList) {
            names.add(person.getName());
        }
        assertEquals("[Maria Lopez, Wei Chen]", names.toString());
    }

    /** Presses the screen's button and checks the SMS screen it opens and the recipients handed on. */
    private static void assertChoice(LeadSelectedActivity screen, int type, String workflow, String stage,
                                     Integer... leadIds) {
        // Each call presses the button and takes the next started intent, so a press that starts
        // nothing fails at getComponent with a NullPointerException.
        click(screen, R.id.btnSelected);
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(SmsActivity.class.getName(), started.getComponent().getClassName());
        // getData reads the choice back out of the intent; the workflow and stage keys are null
        // for types that have none.
        LeadSelectedData data = LeadSelectedActivity.getData(started);
        assertEquals(type, data.getLastSelectedPosition());
        assertEquals(workflow, data.getWorkFlowKey());
        assertEquals(stage, data.getStageKey());
        // Lead ids are compared as sets, so order and repeats in the recipients list do not
        // matter.
        TreeSet<Integer> ids = new TreeSet<>();
        for (WorkflowSelectedManager.Recipient recipient : LeadSelectedActivity.recipients) {
            ids.add(recipient.getLeadId());
        }
        assertEquals(new TreeSet<>(Arrays.asList(leadIds)), ids);
    }
}
