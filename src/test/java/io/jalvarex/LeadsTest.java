/*
 * Drives the leads list screen through LeadsAppTest's helpers, on a tall screen so a whole page is
 * laid out. It covers the first page, pull to refresh, each sort, search from the main menu and
 * from the search bar, the favorite star, swipe to archive, paging with the more button, the
 * workflow pop-up filter and the "+ Add" tag. Each test acts on the visible views, then checks two
 * things: the fake server's recorded request strings or stored JSON, and the row names read top to
 * bottom.
 */
package io.jalvarex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.PopupWindow;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import io.jalvarex.adapter.LeadAdapter;
import io.jalvarex.screnns.leads.LeadsActivity;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class LeadsTest extends LeadsAppTest {

    @Test
    public void listShowsLeadsWithTagsAndPullToRefreshReloadsThem() throws Exception {
        LeadsActivity leads = openLeads();

        assertEquals(FIRST_PAGE, shown(leads));
        View priya = row(leads, "Priya Patel");
        // Priya's row shows her workflow tag as "workflow · stage", plus the "+ Add" tag for
        // adding another.
        assertNotNull(find(priya, "Renovations \u00b7 In progress"));
        assertNotNull(find(priya, "+ Add"));
        assertTrue(lastLeadsRequest().contains("sort_by=created_at&sort_direction=desc"));

        // The stored lead is renamed on the server, so only a real reload can show the new name.
        stored("leads", 6).addProperty("name", "Sara Novak-Reed");
        int before = leadsRequests();
        SwipeRefreshLayout swipe = leads.findViewById(R.id.swipeContainer);
        // SwipeRefreshLayout keeps its listener in the private field mListener. Reflection calls
        // onRefresh directly, as a pull gesture would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        settle(leads);

        // A refresh must send exactly one more leads request.
        assertEquals(before + 1, leadsRequests());
        assertEquals("Sara Novak-Reed", shown(leads).get(1));
    }

    @Test
    public void eachSortAsksTheServerAgain() throws Exception {
        LeadsActivity leads = openLeads();

        // The sort buttons are found by their visible text. Each tap must send a new request with
        // that sort, not reorder the loaded rows.
        tap(leads, leads.getString(R.string.name));
        settle(leads);
        assertTrue(lastLeadsRequest().contains("sort_by=name&sort_direction=asc"));
        assertEquals(Arrays.asList("Daniel Kim", "John Carter", "Maria Lopez", "Priya Patel"), shown(leads));

        tap(leads, leads.getString(R.string.last_touched));
        settle(leads);
        assertTrue(lastLeadsRequest().contains("sort_by=updated_at&sort_direction=desc"));
        assertEquals(Arrays.asList("Priya Patel", "Daniel Kim", "John Carter", "Tom Becker"), shown(leads));

        // Back from the filter, the chosen sort is still the one marked and sent.
        tap(leads, leads.getString(R.string.filter));
        FilterActivity filter = next(leads, FilterActivity.class);
        // Saving the filter returns to the list, which reloads. The request and the selected
        // button must still reflect "last touched".
        tap(filter, filter.getString(R.string.save));
        back(leads, filter);
        settle(leads);
        assertTrue(lastLeadsRequest().contains("sort_by=updated_at"));
        assertTrue(find(leads.getWindow().getDecorView(), leads.getString(R.string.last_touched)).isSelected());
        assertFalse(find(leads.getWindow().getDecorView(), leads.getString(R.string.date_added)).isSelected());

        tap(leads, leads.getString(R.string.date_added));
        settle(leads);
        assertTrue(lastLeadsRequest().contains("sort_by=created_at&sort_direction=desc"));
        assertEquals(FIRST_PAGE, shown(leads));
    }

    @Test
    public void mainMenuSearchWithCapitalsShowsTheMatchingLead() throws Exception {
        MainActivity main = signIn();
        EditText search = main.findViewById(R.id.searchEt);
        // The query keeps its capitals in the request, and the match still finds "John Carter".
        search.setText("Carter");
        search.onEditorAction(EditorInfo.IME_ACTION_DONE);
        LeadsActivity leads = next(main, LeadsActivity.class);
        settle(leads);

        assertTrue(server.requests().contains("GET /api/leads/?search=Carter"));
        assertEquals(Collections.singletonList("John Carter"), shown(leads));

        // The list applies a pending query again to freshly loaded leads, but the first resume
        // already clears it, so that search is driven here with the same query.
        RecyclerView list = leads.findViewById(R.id.lead_list);
        ((LeadAdapter) list.getAdapter()).searchByKey("Carter");
        assertEquals(Collections.singletonList("John Carter"), shown(leads));
        // "es" is in both of his workflow tags (Sales Pipeline, Estimate): he is listed once.
        ((LeadAdapter) list.getAdapter()).searchByKey("es");
        assertEquals(Collections.singletonList("John Carter"), shown(leads));
    }

    @Test
    public void searchBarShowsMatchesAndBackLeavesTheSearch() throws Exception {
        LeadsActivity leads = openLeads();

        // searchBar types into the screen's own search field.
        searchBar(leads, "wei");

        assertTrue(server.requests().contains("GET /api/leads/?search=wei"));
        assertEquals(Collections.singletonList("Wei Chen"), shown(leads));

        // With a search active, back leaves the search and restores the first page instead of
        // closing the screen.
        leads.onBackPressed();
        assertFalse(leads.isFinishing());
        assertEquals(FIRST_PAGE, shown(leads));
    }

    @Test
    public void starSavesFavorited() throws Exception {
        LeadsActivity leads = openLeads();

        ImageButton star = row(leads, "Sara Novak").findViewById(R.id.button_favorite);
        star.performClick();
        // Starring sends an update; after it settles, the stored lead 6 is favorited.
        settle(leads);

        assertTrue(stored("leads", 6).get("favorited").getAsBoolean());
        // The row is looked up again after the update, and its star must now use the active
        // drawable resource.
        star = row(leads, "Sara Novak").findViewById(R.id.button_favorite);
        assertEquals(R.drawable.ic_favorites_active, shadowOf(star.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void swipeArchivesTheLeadAndItLeavesTheList() throws Exception {
        LeadsActivity leads = openLeads();

        RecyclerView list = leads.findViewById(R.id.lead_list);
        View tom = row(leads, "Tom Becker");
        // The gesture runs through the vertical middle of Tom's row. It moves from 90% to 10% of
        // the list's width in eight steps of 10%, 10 ms apart; with a width of 1000 the x values
        // run 900, 800, … 200, then 100 on release.
        float y = tom.getTop() + tom.getHeight() / 2f;
        float width = list.getWidth();
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, width * 0.9f, y, 0));
        for (int i = 1; i <= 8; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 10, MotionEvent.ACTION_MOVE,
                    width * (0.9f - i * 0.1f), y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + 90, MotionEvent.ACTION_UP, width * 0.1f, y, 0));
        // The main looper is advanced one second so the swipe animation can finish and the archive
        // request go out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitUntil(() -> stored("leads", 5).get("archived").getAsBoolean());

        // The archived lead leaves the list without a reload of the rest.
        assertEquals(Arrays.asList("Daniel Kim", "Sara Novak", "Priya Patel"), shown(leads));
    }

    @Test
    public void moreAppendsTheNextPageAndASortStartsAgainFromTheFirst() throws Exception {
        LeadsActivity leads = openLeads();
        assertEquals(View.VISIBLE, leads.findViewById(R.id.more).getVisibility());

        click(leads, R.id.more);
        settle(leads);

        // The second page is appended after the first, giving seven rows in the default
        // newest-first order.
        assertTrue(lastLeadsRequest().contains("page=2"));
        assertEquals(Arrays.asList("Daniel Kim", "Sara Novak", "Tom Becker", "Priya Patel",
                "Wei Chen", "Maria Lopez", "John Carter"), shown(leads));

        tap(leads, leads.getString(R.string.name));
        settle(leads);
        // A new sort starts again from page 1, dropping the appended rows.
        assertTrue(lastLeadsRequest().contains("page=1"));
        assertEquals(Arrays.asList("Daniel Kim", "John Carter", "Maria Lopez", "Priya Patel"), shown(leads));

        click(leads, R.id.more);
        settle(leads);
        // Paging after a sort keeps that sort, so page 2 continues the name order.
        assertTrue(lastLeadsRequest().contains("sort_by=name"));
        assertEquals(Arrays.asList("Daniel Kim", "John Carter", "Maria Lopez", "Priya Patel",
                "Sara Novak", "Tom Becker", "Wei Chen"), shown(leads));
    }

    @Test
    public void moreTappedAgainWhileAPageLoadsSkipsNoPage() throws Exception {
        // Five older leads make a third page.
        for (int i = 1; i <= 5; i++) {
            // Each copy of lead 8 gets a new id from 21 to 25, its own name, an older created_at
            // and no workflow instances.
            JsonObject lead = stored("leads", 8).deepCopy();
            lead.addProperty("id", 20 + i);
            lead.addProperty("name", "Older " + i);
            lead.addProperty("created_at", "2020-01-0" + i + "T10:00:00.000Z");
            lead.add("instance_ids", new JsonArray());
            stored("leads").add(lead);
        }
        LeadsActivity leads = openLeads();

        // The second tap arrives while page 2 is still loading. After settling, one more tap must
        // still reach page 3 with all 12 items listed.
        click(leads, R.id.more);
        click(leads, R.id.more);
        settle(leads);
        click(leads, R.id.more);
        settle(leads);

        assertTrue(lastLeadsRequest().contains("page=3"));
        assertEquals(12, ((RecyclerView) leads.findViewById(R.id.lead_list)).getAdapter().getItemCount());
    }

    @Test
    public void workflowPopUpFiltersByOneWorkflowOrAll() throws Exception {
        LeadsActivity leads = openLeads();

        tap(leads, leads.getString(R.string.workflows));
        PopupWindow popUp = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        View content = popUp.getContentView();
        // The pop-up's content is measured and laid out by hand, up to 1000 by 2000 pixels, so its
        // rows have sizes before the tap.
        content.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
        content.layout(0, 0, content.getMeasuredWidth(), content.getMeasuredHeight());
        tap(content, "Support");
        settle(leads);

        // Choosing Support closes the pop-up and filters by workflow_id[]=3.
        assertFalse(popUp.isShowing());
        assertTrue(lastLeadsRequest().contains("workflow_id[]=3"));
        assertEquals(Collections.singletonList("Sara Novak"), shown(leads));

        tap(leads, leads.getString(R.string.workflows));
        tap(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(),
                leads.getString(R.string.all_workflows));
        settle(leads);

        // "All workflows" drops the workflow parameter from the request entirely.
        assertFalse(lastLeadsRequest().contains("workflow_id"));
        assertEquals(FIRST_PAGE, shown(leads));
    }

    @Test
    public void addTagAfterASortAddsThatLeadToTheWorkflow() throws Exception {
        LeadsActivity leads = openLeads();
        // The list is sorted by name before the tap, so the "+ Add" tag must act on the lead of
        // the tapped row after the rows have moved.
        tap(leads, leads.getString(R.string.name));
        settle(leads);

        tap(row(leads, "Maria Lopez"), "+ Add");
        LeadAddWorkflowAddActivity picker = next(leads, LeadAddWorkflowAddActivity.class);
        layOut(picker);
        assertNull("Maria is in that workflow already", find(picker.getWindow().getDecorView(), "Sales Pipeline"));
        tap(picker, "Support");
        // The picker preselects Alice Admin, stored below as assigned_to_id 1.
        assertEquals("Alice Admin", text(picker, R.id.tv_selected_lead));
        tap(picker, picker.getString(R.string.save));
        waitUntil(picker::isFinishing);

        JsonObject instance = latestInstance();
        assertEquals(2, instance.get("lead_id").getAsInt());
        assertEquals(3, instance.get("workflow_id").getAsInt());
        assertEquals(1, instance.get("assigned_to_id").getAsInt());
    }

    @Test
    public void addTagOnASearchedRowAddsThatLead() throws Exception {
        LeadsActivity leads = openLeads();
        // A search on "example.com" lists several leads, and the tag on Tom's row must add lead 5.
        searchBar(leads, "example.com");

        tap(row(leads, "Tom Becker"), "+ Add");
        LeadAddWorkflowAddActivity picker = next(leads, LeadAddWorkflowAddActivity.class);
        tap(picker, "Renovations");
        tap(picker, picker.getString(R.string.save));
        waitUntil(picker::isFinishing);

        JsonObject instance = latestInstance();
        assertEquals(5, instance.get("lead_id").getAsInt());
        assertEquals(2, instance.get("workflow_id").getAsInt());
    }

    private JsonObject latestInstance() {
        // Exactly one instance was added to the eight stored ones, and the newest instance is the
        // last element.
        assertEquals(9, stored("instances").size());
        return stored("instances").get(stored("instances").size() - 1).getAsJsonObject();
    }
}
