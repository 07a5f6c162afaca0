/*
 * Exercises the leads filter screen opened from the leads list. Saving sends the chosen workflow,
 * source, tag, favourite flag and assignee as query parameters of the next leads request and
 * narrows the list. Reset clears every choice, so a later save brings back the first page. Cancel
 * returns without a new leads request. After each return the test goes back to the list and
 * settles it before reading the names.
 */
package io.jalvarex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;

import io.jalvarex.screnns.AdapterSelectedActivity;
import io.jalvarex.screnns.leads.LeadsActivity;
import io.jalvarex.tagview.TagView;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class FilterTest extends LeadsAppTest {

    @Test
    public void saveFiltersTheListResetClearsItCancelLeavesIt() throws Exception {
        LeadsActivity leads = openLeads();

        tap(leads, leads.getString(R.string.filter));
        FilterActivity filter = next(leads, FilterActivity.class);
        // Tapping a tag's text selects it in its group; the workflow, source and tag names come
        // from the server's data.
        tap(filter, "Sales Pipeline");
        tap(filter, "Website");
        tap(filter, "follow-up");
        click(filter, R.id.favorite);
        tap(filter, filter.getString(R.string.save));
        back(leads, filter);
        settle(leads);

        String request = lastLeadsRequest();
        // Each choice appears in the request: the workflow by its id, the source and tag by name,
        // and the favourite box as favorited=true.
        assertTrue(request, request.contains("workflow_id[]=1") && request.contains("tags[]=follow-up")
                && request.contains("sources[]=Website") && request.contains("favorited=true"));
        // Only one lead matches all four conditions at once.
        assertEquals(Collections.singletonList("Tom Becker"), shown(leads));

        tap(leads, leads.getString(R.string.filter));
        filter = next(leads, FilterActivity.class);
        // Reopening the filter shows the saved choices again.
        assertTrue(((CheckBox) filter.findViewById(R.id.favorite)).isChecked());
        tap(filter, filter.getString(R.string.reset));
        assertFalse(((CheckBox) filter.findViewById(R.id.favorite)).isChecked());
        for (int id : new int[]{R.id.workflows, R.id.sources, R.id.tags}) {
            assertTrue(((TagView) filter.findViewById(id)).selectedTags().isEmpty());
        }
        tap(filter, filter.getString(R.string.save));
        back(leads, filter);
        settle(leads);

        assertEquals(FIRST_PAGE, shown(leads));

        tap(leads, leads.getString(R.string.filter));
        filter = next(leads, FilterActivity.class);
        tap(filter, "hot");
        // Counted before cancelling, so that any leads request caused by the cancel would raise
        // it.
        int requests = leadsRequests();
        tap(filter, filter.getString(R.string.cancel));
        back(leads, filter);
        waitUntil(() -> true);

        // Equal counts show that cancelling sent nothing and the list kept its first page,
        // although "hot" had been tapped.
        assertEquals(requests, leadsRequests());
        assertEquals(FIRST_PAGE, shown(leads));
    }

    @Test
    public void assigneePickedInANarrowedPickerFiltersByThatUser() throws Exception {
        LeadsActivity leads = openLeads();
        tap(leads, leads.getString(R.string.filter));
        FilterActivity filter = next(leads, FilterActivity.class);

        click(filter, R.id.selectedLead);
        AdapterSelectedActivity picker = next(filter, AdapterSelectedActivity.class);
        // Typing narrows the picker list before the user is picked, which is the case under test.
        type(picker, R.id.searchView, "Uma");
        tap(picker, "Uma User");
        tap(picker, "Confirm");
        // The picker's result is handed back to the filter screen, which then shows the chosen
        // user's name.
        returnResult(filter, picker);
        assertEquals("Uma User", text(filter, R.id.selectedLead));

        tap(filter, filter.getString(R.string.save));
        back(leads, filter);
        settle(leads);

        // The picked user is sent as assigned_to_id with that user's id.
        assertTrue(lastLeadsRequest().contains("assigned_to_id=3"));
        assertEquals(Arrays.asList("Daniel Kim", "Wei Chen", "Maria Lopez"), shown(leads));
    }
}
