/*
 * Tests the lead screen opened from the leads list. It covers the details and counts loaded from
 * the server, the call, e-mail and map actions, the buttons that open the lead's other lists, and
 * the editable details with tags and custom fields. Saving goes through saveDetails, which waits
 * for the PUT request and for the screen to return to its read-only view, so that later assertions
 * see the saved lead. Two tests only check that leaving or switching views while requests are
 * pending keeps the app running.
 */
package io.jalvarex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.RecyclerView;

import io.jalvarex.adapter.LeadAdapter;
import io.jalvarex.screnns.email.SendEmailActivity;
import io.jalvarex.screnns.email.list.EmailListActivity;
import io.jalvarex.screnns.email.list.SmsListActivity;
import io.jalvarex.screnns.leadinfo.LeadInfoActivity;
import io.jalvarex.screnns.notes.LeadNotesListActivity;
import io.jalvarex.screnns.sms.LeadSelectedActivity;
import io.jalvarex.screnns.touchpoints.TouchPointActivity;
import io.jalvarex.tagview.Tag;
import io.jalvarex.tagview.TagView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

public class LeadInfoTest extends OpenedLeadTest {

    /**
     * Clicks the button and returns the class name of the screen it started;
     * getNextStartedActivity consumes the intent, so each call sees only what its own click
     * started, and a click that starts nothing ends in a NullPointerException.
     */
    private static String startedScreen(LeadInfoActivity info, int button) {
        click(info, button);
        Intent started = shadowOf(info).getNextStartedActivity();
        return started.getComponent().getClassName();
    }

    @Test
    public void showsTheLeadLoadedFromTheServerAndOpensItsJobs() throws Exception {
        openLeads();
        LeadInfoActivity info = openLead("John Carter").get();

        // Pairs of view id and expected text; the counts reflect the lead's related records on the
        // server.
        assertShown(info, R.id.name, "John Carter", R.id.phone, "+15550101001", R.id.email, "john.carter@example.com",
                R.id.company, "Carter Builders", R.id.state, "TX", R.id.city, "Austin", R.id.street, "12 Oak St",
                R.id.points_count, "2", R.id.sms_count, "2", R.id.emails_count, "1", R.id.tasksCount, "1",
                R.id.notes_count, "2");
        assertEquals(2, ((RecyclerView) info.findViewById(R.id.list_workflow)).getAdapter().getItemCount());
        // Each workflow row shows the workflow, its stage, the deal value and the assignee.
        assertEquals("Sales Pipeline · Proposal | Deal value $25000, Assigned to Alice Admin", workflowRow(info, 0));
        assertEquals("Renovations · Estimate | Deal value $8000, Assigned to Mark Manager", workflowRow(info, 1));

        // call: the permission is asked for first; once granted, the call goes to the lead's phone
        click(info, R.id.icon_phone);
        // The first tap starts no call and asks for the permission instead.
        ShadowActivity.PermissionsRequest asked = shadowOf(info).getLastRequestedPermission();
        assertEquals(Manifest.permission.CALL_PHONE, asked.requestedPermissions[0]);
        // Consuming the permission request intent here means the next read sees the call intent.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(info).getNextStartedActivity().getAction());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        // The result is passed in by hand with the screen's own request code, as no permission
        // dialog runs under the test.
        info.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        click(info, R.id.icon_phone);
        Intent call = shadowOf(info).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+15550101001", call.getDataString());

        // e-mail: the e-mail screen with this lead as the recipient
        assertEquals(SendEmailActivity.class.getName(), startedScreen(info, R.id.icon_email));
        // The e-mail action fills the shared static recipient lists with just this lead before
        // opening the compose screen.
        assertEquals(1, LeadSelectedActivity.personsList.size());
        assertEquals(1, LeadSelectedActivity.personsList.get(0).getLeadId());
        assertEquals(1, LeadSelectedActivity.recipients.iterator().next().getLeadId());

        // the address in maps
        click(info, R.id.icon_address);
        Intent map = shadowOf(info).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        // The maps query joins state, city and street with commas, in that order.
        assertEquals("http://maps.google.co.in/maps?q=TX, Austin, 12 Oak St", map.getDataString());

        // Each remaining button opens its own screen for this lead.
        assertEquals(TouchPointActivity.class.getName(), startedScreen(info, R.id.touch_points_task));
        assertEquals(SmsListActivity.class.getName(), startedScreen(info, R.id.sms_task));
        assertEquals(EmailListActivity.class.getName(), startedScreen(info, R.id.emails_task));
        assertEquals(TaskActivity.class.getName(), startedScreen(info, R.id.tasks_item));
        assertEquals(LeadNotesListActivity.class.getName(), startedScreen(info, R.id.notes_item));
    }

    private static List<String> tags(Activity screen) {
        List<String> names = new ArrayList<>();
        // Reads the shown text of each tag in the tag group, in display order.
        for (Tag tag : ((TagView) screen.findViewById(R.id.tag_group)).getTags()) {
            names.add(tag.text);
        }
        return names;
    }

    /** Saves the shown details and waits for the lead's screen to come back with the saved lead. */
    private void saveDetails(LeadInfoActivity info, int leadId) {
        // The request is matched by the lead's id, so the caller must pass the id of the lead on
        // screen.
        click(info, R.id.btn_save);
        waitUntil(() -> server.requests().contains("PUT /api/leads/" + leadId));
        later(500);
        // The profile button exists again only once the screen is back in its read-only view.
        waitUntil(() -> info.findViewById(R.id.btn_profile) != null);
        waitLoaded(info);
    }

    @Test
    public void editsTheDetailsWithTagsAndCustomFieldsAndSavesThem() throws Exception {
        openLeads();
        ActivityController<LeadInfoActivity> screen = openLead("John Carter");
        LeadInfoActivity info = screen.get();
        click(info, R.id.btn_profile);
        waitUntil(() -> info.findViewById(R.id.btn_save) != null);
        assertShown(info, R.id.name, "John Carter", R.id.website, "carterbuilders.example", R.id.postal, "78701");
        assertEquals(Arrays.asList("hot", "vip"), tags(info));
        // Custom fields are listed one per line as name, spaced colon and value.
        assertShown(info, R.id.additional, "Budget : 25000\nPreferred contact : Phone\n");

        // a tag from the account's tags the lead lacks
        click(info, R.id.add_tag);
        TagAddActivity tagAdd = open(screen, TagAddActivity.class).get();
        // The add-tag screen offers only the account's tags that the lead does not have.
        assertEquals(Arrays.asList("warm", "cold", "follow-up"), tags(tagAdd));
        ((TagView) tagAdd.findViewById(R.id.tag_group)).getChildAt(2).performClick();
        // The third tag, "follow-up", was tapped just above, and saving appends it after the
        // lead's own tags.
        click(tagAdd, R.id.btn_save);
        back(screen, tagAdd);
        assertEquals(Arrays.asList("hot", "vip", "follow-up"), tags(info));

        // a custom field: name and value are required
        click(info, R.id.add_info);
        InfoAddActivity infoAdd = open(screen, InfoAddActivity.class).get();
        String required = infoAdd.getString(R.string.error_field_required);
        // As on the add screen, name is checked before value, and the screen stays open while
        // either is missing.
        click(infoAdd, R.id.btn_save);
        assertEquals(required, String.valueOf(((TextInputLayout) infoAdd.findViewById(R.id.name_layout)).getError()));
        type(infoAdd, R.id.name, "Roof");
        click(infoAdd, R.id.btn_save);
        assertEquals(required, String.valueOf(((TextInputLayout) infoAdd.findViewById(R.id.value_layout)).getError()));
        assertFalse(infoAdd.isFinishing());
        type(infoAdd, R.id.value, "Slate");
        click(infoAdd, R.id.btn_save);
        back(screen, infoAdd);
        assertShown(info, R.id.additional, "Budget : 25000\nPreferred contact : Phone\nRoof : Slate\n");

        type(info, R.id.name, "John Carter Sr");
        type(info, R.id.phone, "+15550109999");
        type(info, R.id.email, "jc@example.com");
        type(info, R.id.company, "Carter & Sons");
        type(info, R.id.website, "carter.example");
        type(info, R.id.city, "Dallas");
        saveDetails(info, 1);

        // Tags are stored as a JSON array and custom fields as a JSON object, both in the order
        // shown, with the new entries last.
        assertStored("leads", 1, "name", "John Carter Sr", "phone", "+15550109999", "email", "jc@example.com",
                "company", "Carter & Sons", "website", "carter.example", "city", "Dallas",
                "tags", "[\"hot\",\"vip\",\"follow-up\"]", "custom_fields",
                "{\"Budget\":\"25000\",\"Preferred contact\":\"Phone\",\"Roof\":\"Slate\"}");
        assertShown(info, R.id.name, "John Carter Sr", R.id.phone, "+15550109999", R.id.company, "Carter & Sons",
                R.id.city, "Dallas");
    }

    @Test
    public void savingALeadFoundBySearchKeepsTheOtherLeads() throws Exception {
        openLeads();
        // The lead is reached through a search, the case in which saving must not drop the other
        // leads from the list.
        search("wei");
        ActivityController<LeadInfoActivity> screen = openLead("Wei Chen");
        LeadInfoActivity info = screen.get();
        assertShown(info, R.id.name, "Wei Chen");
        click(info, R.id.btn_profile);
        waitUntil(() -> info.findViewById(R.id.btn_save) != null);
        type(info, R.id.name, "Wei Chen Jr");
        saveDetails(info, 3);
        assertShown(info, R.id.name, "Wei Chen Jr");

        click(info, R.id.btn_back);
        back(leads, info);
        // Backing out of the search brings back the full list, with the renamed lead in its old
        // place and the other six still there.
        leads.get().onBackPressed();
        RecyclerView list = leads.get().findViewById(R.id.lead_list);
        LeadAdapter shown = (LeadAdapter) list.getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < shown.getItemCount(); i++) {
            names.add(shown.getItem(i).name);
        }
        assertEquals(Arrays.asList("Daniel Kim", "Sara Novak", "Tom Becker", "Priya Patel", "Wei Chen Jr",
                "Maria Lopez", "John Carter"), names);
    }

    @Test
    public void openingTheDetailsWhileTheCountsLoadKeepsTheAppRunning() throws Exception {
        openLeads();
        ActivityController<LeadInfoActivity> screen = openLead("John Carter");
        click(screen.get(), R.id.tasks_item);
        TaskActivity tasks = open(screen, TaskActivity.class).get();
        // Requests seen so far, so that a tasks request at or after this index must have been made
        // after returning from the tasks screen.
        int seen = server.requests().size();
        tasks.onBackPressed();
        back(screen, tasks);
        // the details replace the lead's page before its counts come in again
        click(screen.get(), R.id.btn_profile);
        // A tasks request at or after the recorded index shows that the counts are reloading while
        // the details are on screen.
        waitUntil(() -> server.requests().lastIndexOf("GET /api/tasks/?lead_id=1") >= seen);
        // Keeps the test running one more second so that late replies reach the screen; the test
        // passes if nothing throws.
        long end = System.currentTimeMillis() + 1000;
        waitUntil(() -> System.currentTimeMillis() > end);
    }

    @Test
    public void goingBackWhileTheDetailsSaveKeepsTheAppRunning() throws Exception {
        openLeads();
        LeadInfoActivity info = openLead("John Carter").get();
        click(info, R.id.btn_profile);
        waitUntil(() -> info.findViewById(R.id.btn_save) != null);
        type(info, R.id.name, "John Carter Sr");
        click(info, R.id.btn_save);
        // Back is pressed before the save's reply arrives.
        info.onBackPressed();
        // The save still reaches the server despite the back press.
        waitUntil(() -> "John Carter Sr".equals(stored("leads", 1).get("name").getAsString()));
        waitLoaded(info);
        later(500);
        // The back press during the save leaves the lead's screen open.
        assertFalse(info.isFinishing());
    }
}
