package io.jalvarex;

import static org.junit.Assert.fail;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;


import io.jalvarex.screnns.leadinfo.LeadInfoActivity;
import io.jalvarex.screnns.leads.LeadsActivity;
import io.jalvarex.utility.AppData;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.android.controller.ActivityController;

/** Steps shared by the tests of the recipients, e-mail, SMS, calendar and profile screens. */
public abstract class LeadPathsTest extends AppTest {

    /** The list's row that shows that text, scrolled into view. */
    protected static View row(RecyclerView list, String text) {
        waitUntil(() -> list.getAdapter() != null && list.getChildCount() > 0);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            final int position = i;
            waitUntil(() -> list.findViewHolderForAdapterPosition(position) != null);
            View item = list.findViewHolderForAdapterPosition(i).itemView;
            if (texts(item).contains(text)) {
                return item;
            }
        }
        fail("no row shows " + text);
        return null;
    }

    /** The texts the view and the views inside it show. */
    protected static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }

    protected int count(String request) {
        int n = 0;
        for (String r : server.requests()) {
            n += r.equals(request) ? 1 : 0;
        }
        return n;
    }

    /** Opens the lead's page through the main menu's search, once its counts are loaded. */
    protected ActivityController<LeadInfoActivity> openLead(MainActivity main, String name, int leadId) {
        type(main, R.id.searchEt, name);
        ((EditText) main.findViewById(R.id.searchEt)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        LeadsActivity leads = next(main, LeadsActivity.class);
        RecyclerView list = leads.findViewById(R.id.lead_list);
        // The screen has loaded every lead besides the found ones.
        waitUntil(() -> AppData.sharedInstance().leads != null && list.getAdapter() != null
                && list.getAdapter().getItemCount() > 0);
        row(list, name).performClick();
        ActivityController<LeadInfoActivity> lead = open(leads, LeadInfoActivity.class);
        waitUntil(() -> count("GET /api/notes/?lead_id=" + leadId) > 0);
        return lead;
    }
}
