/*
 * Tests the e-mail paths: picking recipients and sending a filled-in template, reading a lead's
 * e-mail log and sending from it, clearing the status of a reused log row, and refusing to send
 * with no lead chosen. Each test signs in and checks toasts, screen text and the e-mail logs
 * stored on the test server. Before touching the compose screen it waits with loaded, so the
 * leads, templates and user are in place.
 */
package io.jalvarex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.widget.SpinnerAdapter;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import io.jalvarex.screnns.email.SendEmailActivity;
import io.jalvarex.screnns.email.list.EmailListActivity;
import io.jalvarex.screnns.leadinfo.LeadInfoActivity;
import io.jalvarex.screnns.sms.LeadSelectedActivity;
import io.jalvarex.utility.Helper;
import io.jalvarex.views.NDSpinner;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class EmailTest extends LeadPathsTest {

    @Test
    public void sendsATemplateToThePickedLead() throws Exception {
        MainActivity main = signIn();
        click(main, R.id.email_view);
        LeadSelectedActivity choose = next(main, LeadSelectedActivity.class);
        // Choosing the selected-leads type shows the list of leads to pick from.
        row(choose.findViewById(R.id.typesList), "Selected leads").performClick();
        // A lead without an e-mail is no recipient.
        row(choose.findViewById(R.id.leadsList), "Daniel Kim").performClick();
        click(choose, R.id.btnSelected);
        // With only a lead that has no e-mail picked, the screen shows a toast and starts nothing.
        assertEquals(choose.getString(R.string.choose_recipients), latestToast());
        assertNull(shadowOf(choose).getNextStartedActivity());
        row(choose.findViewById(R.id.leadsList), "John Carter").performClick();
        click(choose, R.id.btnSelected);
        // John Carter has an address, so the compose screen now opens.
        SendEmailActivity email = loaded(next(choose, SendEmailActivity.class));
        // Both sender and reply-to default to the signed-in user's address.
        assertEquals(ADMIN, text(email, R.id.sendSendFromText));
        assertEquals(ADMIN, text(email, R.id.sendReplyToText));

        NDSpinner templates = email.findViewById(R.id.sendEmailTemplate);
        SpinnerAdapter names = templates.getAdapter();
        assertEquals("Welcome", names.getItem(0));
        // Choosing the first template fills subject and body, with the lead's name and the
        // sender's name and address in place of the template's fields.
        templates.setSelection(0);
        waitUntil(() -> text(email, R.id.sendMessageText).startsWith("Hi John Carter,"));
        assertTrue(text(email, R.id.sendSubjectText).startsWith("Welcome"));
        assertTrue(text(email, R.id.sendMessageText).contains(
                "I am Alice Admin and will help you. Write to me at admin@crm.test."));

        click(email, R.id.sendEmailBtn);
        // The screen closes itself once the e-mail has been sent, so waiting for it to finish
        // marks the end of the send.
        waitUntil(email::isFinishing);
        assertEquals("send successfully", latestToast());
        // The newest stored log is the one just sent, with its lead id, recipient, sender and
        // body.
        JsonObject log = last(stored("email_logs"));
        assertEquals(1, log.get("lead_id").getAsInt());
        assertEquals("john.carter@example.com", log.get("to_email").getAsString());
        assertEquals(ADMIN, log.get("from_email").getAsString());
        assertTrue(log.get("html").getAsString().startsWith("Hi John Carter,"));
    }

    @Test
    public void aLeadsEmailLogShowsItsEmailsAndTheOneSentFromIt() throws Exception {
        MainActivity main = signIn();
        ActivityController<LeadInfoActivity> lead = openLead(main, "John Carter", 1);
        click(lead.get(), R.id.emails_task);
        EmailListActivity log = next(lead.get(), EmailListActivity.class);
        RecyclerView list = log.findViewById(R.id.emailsList);
        waitUntil(() -> list.getChildCount() == 1);
        List<String> shown = texts(row(list, "Your proposal"));
        // The expected texts go through the same formatting helper as the screen, so they hold in
        // any zone; the sent and delivered times are split onto a new line after each hyphen,
        // while the last-opened time is not.
        String[] expected = {
                "Delivered",
                "Sent on " + Helper.humanRedeableTime("2024-02-14T09:30:00.000Z").replace("-", "-\n"),
                "on " + Helper.humanRedeableTime("2024-02-14T09:31:00.000Z").replace("-", "-\n"),
                "Opened 1 times",
                "Last opened at " + Helper.humanRedeableTime("2024-02-14T18:00:00.000Z")};
        for (String text : expected) {
            assertTrue(shown + " lacks " + text, shown.contains(text));
        }

        // The add action of the log's menu opens the compose screen without the recipient picker.
        shadowOf(log).clickMenuItem(R.id.action_add);
        SendEmailActivity email = loaded(next(log, SendEmailActivity.class));
        type(email, R.id.sendSubjectText, "Roof visit");
        type(email, R.id.sendMessageText, "Can we come by on Monday?");
        click(email, R.id.sendEmailBtn);
        waitUntil(email::isFinishing);
        assertEquals("Roof visit", last(stored("email_logs")).get("subject").getAsString());

        // Back on the lead's page, its e-mail list shows the new e-mail.
        log.finish();
        // Finishing the list and then pausing and resuming the lead's page makes it reload, and a
        // second notes request shows that the reload has happened.
        lead.pause().resume();
        waitUntil(() -> count("GET /api/notes/?lead_id=1") == 2);
        click(lead.get(), R.id.emails_task);
        RecyclerView again = next(lead.get(), EmailListActivity.class).findViewById(R.id.emailsList);
        // The reopened list now holds both the earlier e-mail and the new one.
        waitUntil(() -> again.getChildCount() == 2);
        assertTrue(texts(row(again, "Roof visit")).stream().anyMatch(t -> t.startsWith("Sent on ")));
    }

    @Test
    public void aRowReusedForAnEmailNeitherDeliveredNorCancelledShowsNoStatus() throws Exception {
        JsonObject delivered = stored("email_logs", 1);
        // Twelve copies of the delivered e-mail come before the waiting one, so by the time the
        // waiting row is reached the list is reusing rows that showed a delivered status.
        for (int i = 0; i < 12; i++) {
            stored("email_logs").add(delivered.deepCopy());
        }
        JsonObject waiting = delivered.deepCopy();
        waiting.addProperty("subject", "Waiting");
        waiting.addProperty("is_delivered", false);
        stored("email_logs").add(waiting);
        LeadInfoActivity lead = openLead(signIn(), "John Carter", 1).get();
        click(lead, R.id.emails_task);
        RecyclerView list = next(lead, EmailListActivity.class).findViewById(R.id.emailsList);
        List<String> shown = texts(row(list, "Waiting"));
        // The waiting e-mail is neither delivered nor cancelled, so no status text may remain from
        // the row's earlier use.
        assertFalse(shown.toString(), shown.contains("Delivered"));
    }

    @Test
    public void sendingWithNoLeadChosenAsksForOne() throws Exception {
        signIn();
        // The phone brings the e-mail screen back in a new process, where no lead is chosen.
        LeadSelectedActivity.personsList = new ArrayList<>();
        // The screen is built directly instead of being started from the picker, so no recipients
        // are handed to it.
        SendEmailActivity email = loaded(Robolectric.buildActivity(SendEmailActivity.class).setup().visible().get());
        click(email, R.id.sendEmailBtn);
        assertEquals(email.getString(R.string.choose_recipients), latestToast());
        assertFalse(email.isFinishing());
    }

    /** Waits until the e-mail screen has loaded the leads, the templates and the user. */
    private static SendEmailActivity loaded(SendEmailActivity email) {
        // The template spinner becoming enabled is the sign that loading has finished.
        waitUntil(() -> email.findViewById(R.id.sendEmailTemplate).isEnabled());
        return email;
    }

    private static JsonObject last(JsonArray items) {
        // The array must not be empty; items.size() - 1 is then the index of the newest entry.
        return items.get(items.size() - 1).getAsJsonObject();
    }
}
