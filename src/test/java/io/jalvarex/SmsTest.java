/*
 * Sends SMS messages through the compose screen, reached either from the recipient chooser or from
 * a lead's SMS log, and checks what the server stored in its sms_logs and mass_sms_logs
 * collections. sentTo collects the recipient phones of stored messages by their text, so each test
 * matches only its own message. The cases cover a stage send preceded by an empty and a refused
 * message, a lead's log with sent and received rows, and a user with no sending number.
 */
package io.jalvarex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import io.jalvarex.screnns.email.list.SmsListActivity;
import io.jalvarex.screnns.leadinfo.LeadInfoActivity;
import io.jalvarex.screnns.sms.ContactsCompletionView;
import io.jalvarex.screnns.sms.LeadSelectedActivity;
import io.jalvarex.screnns.sms.SmsActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class SmsTest extends LeadPathsTest {

    @Test
    public void sendsOneMessageToEveryLeadOfTheChosenStage() throws Exception {
        MainActivity main = signIn();
        click(main, R.id.sms_view);
        LeadSelectedActivity choose = next(main, LeadSelectedActivity.class);
        row(choose.findViewById(R.id.typesList), "Leads of a workflow stage").performClick();
        row(choose.findViewById(R.id.workflowsList), "Sales Pipeline").performClick();
        row(choose.findViewById(R.id.stagesList), "New").performClick();
        click(choose, R.id.btnSelected);
        SmsActivity sms = next(choose, SmsActivity.class);
        // The header shows the chosen workflow and stage.
        List<String> shown = texts(sms.findViewById(R.id.container_for_actions));
        assertTrue(shown.toString(), shown.contains("Sales Pipeline") && shown.contains("New"));

        // An empty message is not sent.
        click(sms, R.id.btn_send);
        // The empty send is checked after queued work runs: the screen stays open and no bulk log
        // exists.
        waitUntil(() -> true);
        assertFalse(sms.isFinishing());
        assertEquals(0, stored("mass_sms_logs").size());
        // A message the server refuses leaves the button ready for another try.
        type(sms, R.id.sms_message, " ");
        click(sms, R.id.btn_send);
        // A single space passes the screen's empty check and reaches the server, whose refusal
        // text appears as a toast.
        waitUntil(() -> "Content is required".equals(latestToast()));
        // After the refusal the send button is enabled again.
        assertTrue(sms.findViewById(R.id.btn_send).isEnabled());

        type(sms, R.id.sms_message, "Open house on Friday");
        click(sms, R.id.btn_send);
        waitUntil(sms::isFinishing);
        JsonObject mass = stored("mass_sms_logs").get(0).getAsJsonObject();
        // One bulk log lists the stage's two lead ids; the whole array is compared as JSON text.
        assertEquals("[3,8]", mass.get("lead_ids").toString());
        assertEquals("+15550000001", mass.get("from").getAsString());
        // One stored message per lead, in stored order.
        assertEquals("[+15550101003, +15550101008]", sentTo("Open house on Friday").toString());
    }

    @Test
    public void aLeadsSmsLogShowsSentAndReceivedAndWritesToThatLead() throws Exception {
        MainActivity main = signIn();
        LeadInfoActivity lead = openLead(main, "John Carter", 1).get();
        click(lead, R.id.sms_task);
        SmsListActivity log = next(lead, SmsListActivity.class);
        RecyclerView list = log.findViewById(R.id.emailsList);
        // The log holds two messages for this lead, one sent and one received.
        waitUntil(() -> list.getChildCount() == 2);

        // row finds the log entry by its text, and texts gathers what that row shows.
        List<String> sent = texts(row(list, "Hi John, the proposal is in your inbox."));
        assertTrue(sent.toString(), sent.contains("FROM: +15550000001") && sent.contains("TO: +15550101001"));
        // Sent rows carry a "Sent" time label; received rows carry the incoming label and a
        // "Received" one.
        assertTrue(sent.toString(), sent.stream().anyMatch(t -> t.startsWith("Sent ")));
        List<String> received = texts(row(list, "Thanks, will read it tonight."));
        assertTrue(received.toString(), received.contains(log.getString(R.string.sms_item_incoming)));
        assertTrue(received.toString(), received.stream().anyMatch(t -> t.startsWith("Received ")));

        click(log, R.id.addNewSms);
        SmsActivity sms = next(log, SmsActivity.class);
        ContactsCompletionView to = sms.findViewById(R.id.searchView);
        // Writing from the log prefills the lead as the only recipient.
        waitUntil(() -> to.getObjects().size() == 1);
        assertEquals("John Carter", to.getObjects().get(0).getName());
        type(sms, R.id.sms_message, "See you at five");
        click(sms, R.id.btn_send);
        waitUntil(sms::isFinishing);
        // Only that lead's phone is written to.
        assertEquals("[+15550101001]", sentTo("See you at five").toString());
    }

    @Test
    public void withoutATwilioNumberTheScreenWarns() throws Exception {
        // This user has no sending number connected.
        MainActivity main = signInAs("manager@crm.test", "secret2");
        click(main, R.id.sms_view);
        LeadSelectedActivity choose = next(main, LeadSelectedActivity.class);
        // Only looked up, not clicked: all leads is already the chosen type.
        row(choose.findViewById(R.id.typesList), "All leads");
        click(choose, R.id.btnSelected);
        SmsActivity sms = next(choose, SmsActivity.class);
        type(sms, R.id.sms_message, "Hello");
        click(sms, R.id.btn_send);
        // The warning shows right after the press, yet the send goes on: the screen closes and
        // seven messages with the text are stored.
        assertEquals(sms.getString(R.string.no_twilio_nubmer_connected), latestToast());
        waitUntil(sms::isFinishing);
        assertEquals(7, sentTo("Hello").size());
    }

    /** The phones the stored SMS with that text went to. */
    private List<String> sentTo(String content) {
        // Checks every stored SMS for an exact content match and keeps each match's to field in
        // stored order; no match gives an empty list.
        List<String> to = new ArrayList<>();
        JsonArray logs = stored("sms_logs");
        for (JsonElement e : logs) {
            if (e.getAsJsonObject().get("content").getAsString().equals(content)) {
                to.add(e.getAsJsonObject().get("to").getAsString());
            }
        }
        return to;
    }
}
