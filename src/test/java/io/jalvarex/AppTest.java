package io.jalvarex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import crmstub.AppStart;
import crmstub.CrmStubServer;

import io.jalvarex.screnns.leads.LeadsActivity;
import io.jalvarex.utility.AppData;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Runs the app as its user would, from its start, against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected static final String ADMIN = "admin@crm.test";
    protected static final String ADMIN_PASSWORD = "secret1";

    protected CrmStubServer server;

    @Before
    public void startHost() {
        server = AppStart.host();
        // Each test is a fresh start of the app: its static state goes back to what a new process has.
        AppData.sharedInstance().clear();
        LeadsActivity.Companion.setNeedUpdatePage(false);
        LeadsActivity.Companion.setFilterImplemented(false);
        LoginActivity.Companion.setEmailAfterLogin(null);
    }

    /**
     * Runs the main looper until the condition holds, while requests are answered. The looper's
     * clock moves on as real time does, so delayed work comes due.
     */
    protected static void waitUntil(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 20000;
        try {
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
                if (condition.call()) {
                    return;
                }
                Thread.sleep(10);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        fail("timed out waiting");
    }

    /** Waits for the screen to start the next one and opens it, keeping its controller. */
    protected static <T extends Activity> ActivityController<T> open(Activity from, Class<T> expected) {
        final ShadowActivity shadow = shadowOf(from);
        final Intent[] started = new Intent[1];
        waitUntil(() -> (started[0] = shadow.getNextStartedActivity()) != null);
        assertEquals(expected.getName(), started[0].getComponent().getClassName());
        return Robolectric.buildActivity(expected, started[0]).setup().visible();
    }

    /** Waits for the screen to start the next one and opens it. */
    protected static <T extends Activity> T next(Activity from, Class<T> expected) {
        return open(from, expected).get();
    }

    /** Hands the finished child's result to the parent, as the system does. */
    protected static void returnResult(Activity parent, Activity child) {
        ShadowActivity shadowChild = shadowOf(child);
        ShadowActivity.IntentForResult request = shadowOf(parent).getNextStartedActivityForResult();
        shadowOf(parent).receiveResult(request.intent, shadowChild.getResultCode(), shadowChild.getResultIntent());
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    protected static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertNotNull(view);
        view.performClick();
    }

    /** Searches the leads screen with its search bar: the user types the query and submits it. */
    protected static void searchBar(Activity leads, String text) {
        click(leads, R.id.filter_search);
        EditText query = (EditText) ((ViewGroup) leads.findViewById(R.id.search_view)).getChildAt(0);
        query.setText(text);
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitUntil(() -> AppData.sharedInstance().searchLeads != null);
    }

    /** The due as the server keeps it: a UTC timestamp, to the minute (the pickers set no seconds). */
    protected static String timestamp(Calendar due) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:00.000'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(due.getTime());
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static String latestToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Signs in on the launcher screen and returns the main menu. */
    protected static MainActivity signIn() throws Exception {
        return signInAs(ADMIN, ADMIN_PASSWORD);
    }

    /** Signs in on the launcher screen as that user and returns the main menu. */
    protected static MainActivity signInAs(String email, String password) throws Exception {
        Activity login = AppStart.launch();
        type(login, R.id.email, email);
        type(login, R.id.password, password);
        click(login, R.id.btnLogin);
        return next(login, MainActivity.class);
    }

    /** The stand-in's stored object with that id in that collection. */
    protected JsonObject stored(String collection, int id) {
        for (JsonElement item : server.data().getAsJsonArray(collection)) {
            if (item.getAsJsonObject().get("id").getAsInt() == id) {
                return item.getAsJsonObject();
            }
        }
        return null;
    }

    protected JsonArray stored(String collection) {
        return server.data().getAsJsonArray(collection);
    }
}
