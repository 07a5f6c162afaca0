package io.jalvarex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import io.jalvarex.adapter.LeadAdapter;
import io.jalvarex.screnns.UniversalList;
import io.jalvarex.screnns.leadinfo.LeadInfoActivity;
import io.jalvarex.screnns.leads.LeadsActivity;

import java.time.Duration;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** Jobs on a lead opened from the leads list, with the screens taken through their lifecycle. */
public abstract class OpenedLeadTest extends AppTest {

    /** Opens the next screen and stops this one behind it, as the system does. */
    protected static <T extends Activity> ActivityController<T> open(ActivityController<?> from, Class<T> expected) {
        from.pause();
        ActivityController<T> next = open(from.get(), expected);
        from.stop();
        return next;
    }

    /** Back from a finished screen to the one below it, with the result it set, if any. */
    protected static void back(ActivityController<?> to, Activity child) {
        waitUntil(child::isFinishing);
        ShadowActivity shadow = shadowOf(child);
        if (shadow.getResultCode() != Activity.RESULT_CANCELED || shadow.getResultIntent() != null) {
            shadowOf(to.get()).receiveResult(child.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
        }
        to.restart().resume();
        waitUntil(() -> true);
    }

    protected ActivityController<LeadsActivity> leads;

    /** Signs in and opens the leads list from the main menu. */
    protected ActivityController<LeadsActivity> openLeads() throws Exception {
        MainActivity main = signIn();
        click(main, R.id.leads_view);
        leads = open(main, LeadsActivity.class);
        return leads;
    }

    /** Searches the leads list for the query, as the user types it into the search bar. */
    protected void search(String query) {
        LeadsActivity list = leads.get();
        RecyclerView rows = list.findViewById(R.id.lead_list);
        waitUntil(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() > 1);
        searchBar(list, query);
        waitUntil(() -> rows.getAdapter().getItemCount() == 1);
    }

    /** Clicks the named lead's row in the leads list and waits for its screen to load. */
    protected ActivityController<LeadInfoActivity> openLead(String name) {
        RecyclerView list = leads.get().findViewById(R.id.lead_list);
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        int row = 0;
        while (!name.equals(((LeadAdapter) list.getAdapter()).getItem(row).name)) {
            row++;
            if (row == list.getAdapter().getItemCount()) {
                // Not on the pages shown yet: the user asks for more.
                click(leads.get(), R.id.more);
                int shown = row;
                waitUntil(() -> list.getAdapter().getItemCount() > shown);
            }
        }
        list.scrollToPosition(row);
        clickRow(list, row);
        ActivityController<LeadInfoActivity> info = open(leads, LeadInfoActivity.class);
        waitLoaded(info.get());
        return info;
    }

    /** Waits until the lead's screen has loaded the lead and its counts. */
    protected static void waitLoaded(Activity info) {
        waitUntil(() -> info.findViewById(R.id.progress_view).getVisibility() == View.GONE
                && ((TextView) info.findViewById(R.id.name)).length() > 0
                && ((TextView) info.findViewById(R.id.notes_count)).length() > 0);
    }

    /** Lets the given time pass on the main looper. */
    protected static void later(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Clicks a row of a list, once it is shown. */
    protected static void clickRow(AdapterView<?> list, int position) {
        waitUntil(() -> list.getChildCount() > position - list.getFirstVisiblePosition());
        list.getChildAt(position - list.getFirstVisiblePosition()).performClick();
        waitUntil(() -> true);
    }

    /** Clicks a row of a list, once it is shown. */
    protected static void clickRow(RecyclerView list, int position) {
        waitUntil(() -> list.findViewHolderForAdapterPosition(position) != null);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        waitUntil(() -> true);
    }

    /** Picks a row of the list screen the screen opened for a choice, and returns to the screen. */
    protected static void pick(ActivityController<?> screen, int position) {
        UniversalList list = open(screen, UniversalList.class).get();
        clickRow((RecyclerView) list.findViewById(R.id.universalList), position);
        back(screen, list);
    }

    /** Checks the stand-in's stored object: field, value, field, value ... */
    protected void assertStored(String collection, int id, Object... fields) {
        JsonObject item = stored(collection, id);
        for (int i = 0; i < fields.length; i += 2) {
            JsonElement value = item.get((String) fields[i]);
            assertEquals(collection + "/" + id + " " + fields[i], String.valueOf(fields[i + 1]),
                    value.isJsonPrimitive() ? value.getAsString() : value.toString());
        }
    }

    protected static String text(View screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Checks the texts shown in the screen's views: id, text, id, text ... */
    protected static void assertShown(Activity screen, Object... idsAndTexts) {
        for (int i = 0; i < idsAndTexts.length; i += 2) {
            TextView view = screen.findViewById((Integer) idsAndTexts[i]);
            assertEquals(screen.getResources().getResourceEntryName((Integer) idsAndTexts[i]),
                    idsAndTexts[i + 1], view.getText().toString());
            assertTrue(view.isShown());
        }
    }

    /** A workflow row of the lead's screen: "workflow · stage | deal line". */
    protected static String workflowRow(LeadInfoActivity info, int position) {
        RecyclerView list = info.findViewById(R.id.list_workflow);
        waitUntil(() -> list.findViewHolderForAdapterPosition(position) != null);
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        ViewGroup tag = (ViewGroup) ((ViewGroup) row.findViewById(R.id.tag_group)).getChildAt(0);
        return ((TextView) tag.getChildAt(0)).getText() + " | " + text(row, R.id.deal);
    }
}
