package io.jalvarex;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Instrumentation;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.TextView;

import io.jalvarex.screnns.leads.LeadsActivity;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.annotation.Config;

/** Steps shared by the tests of the leads screens: a tall screen, so every row of a page is laid out. */
@Config(qualifiers = "w360dp-h1400dp")
public abstract class LeadsAppTest extends AppTest {

    /** The list's first page (five leads, newest first) less the archived one. */
    protected static final List<String> FIRST_PAGE =
            Arrays.asList("Daniel Kim", "Sara Novak", "Tom Becker", "Priya Patel");

    /** Signs in, opens the leads list from the main menu's tile and waits until it is loaded. */
    protected LeadsActivity openLeads() throws Exception {
        MainActivity main = signIn();
        click(main, R.id.leads_view);
        LeadsActivity leads = next(main, LeadsActivity.class);
        settle(leads);
        return leads;
    }

    /** Waits until the list's spinner stops, that is until its requests are answered. */
    protected static void settle(Activity leads) {
        SwipeRefreshLayout swipe = leads.findViewById(R.id.swipeContainer);
        waitUntil(() -> !swipe.isRefreshing());
    }

    /** The child has finished: the screen under it comes back to the front. */
    protected static void back(Activity parent, Activity child) {
        assertTrue(child.isFinishing());
        Instrumentation instrumentation = new Instrumentation();
        instrumentation.callActivityOnStart(parent);
        instrumentation.callActivityOnResume(parent);
    }

    /** The names on the list's rows, top to bottom. */
    protected static List<String> shown(Activity leads) {
        List<String> names = new ArrayList<>();
        for (View row : rows(leads)) {
            names.add(((TextView) row.findViewById(R.id.name)).getText().toString());
        }
        return names;
    }

    protected static View row(Activity leads, String name) {
        for (View row : rows(leads)) {
            if (name.equals(((TextView) row.findViewById(R.id.name)).getText().toString())) {
                return row;
            }
        }
        throw new AssertionError("no row for " + name + " in " + shown(leads));
    }

    private static List<View> rows(Activity leads) {
        layOut(leads);
        RecyclerView list = leads.findViewById(R.id.lead_list);
        List<View> rows = new ArrayList<>();
        if (list.getVisibility() != View.VISIBLE) {
            return rows;
        }
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            if (list.getChildViewHolder(child).getAdapterPosition() != RecyclerView.NO_POSITION) {
                rows.add(child);
            }
        }
        rows.sort((a, b) -> a.getTop() - b.getTop());
        return rows;
    }

    /** Taps what shows that text on the screen. */
    protected static void tap(Activity activity, String text) {
        layOut(activity);
        tap(activity.getWindow().getDecorView(), text);
    }

    /** Taps what shows that text within the view: the nearest clickable view under the finger takes it. */
    protected static void tap(View root, String text) {
        View view = find(root, text);
        assertNotNull("nothing shows " + text, view);
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    protected static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Lays the screen out again, as the next frame would after its content changed. */
    protected static void layOut(Activity activity) {
        View root = activity.getWindow().getDecorView();
        root.measure(MeasureSpec.makeMeasureSpec(root.getWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(root.getHeight(), MeasureSpec.EXACTLY));
        root.layout(root.getLeft(), root.getTop(), root.getRight(), root.getBottom());
    }

    /** The latest request for the leads list, decoded. */
    protected String lastLeadsRequest() throws Exception {
        String last = null;
        for (String request : server.requests()) {
            if (request.startsWith("GET /api/leads/?")) {
                last = request;
            }
        }
        assertNotNull(last);
        return URLDecoder.decode(last, StandardCharsets.UTF_8.name());
    }

    protected int leadsRequests() {
        int count = 0;
        for (String request : server.requests()) {
            if (request.startsWith("GET /api/leads/")) {
                count++;
            }
        }
        return count;
    }
}
