/*
 * Launches the app's entry screen through AppStart.launch, drives the login form with the shared
 * typing and clicking helpers, and then checks the errors shown, the requests the server recorded
 * and the activity started next. The cases cover an empty email, a damaged saved user, a full
 * sign-in that fills AppData and remembers the email, a rejected password, signing out, and the
 * main menu's tiles.
 */
package io.jalvarex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.support.design.widget.TextInputLayout;
import android.widget.EditText;

import crmstub.AppStart;

import io.jalvarex.screnns.calendar.CalendarActivity;
import io.jalvarex.screnns.faq.FAQActivity;
import io.jalvarex.screnns.leads.LeadsActivity;
import io.jalvarex.screnns.profile.MyProfileActivity;
import io.jalvarex.screnns.sms.LeadSelectedActivity;
import io.jalvarex.utility.AppData;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class LoginTest extends AppTest {

    @Test
    public void emptyEmailShowsRequiredErrorAndSendsNothing() throws Exception {
        Activity login = AppStart.launch();
        type(login, R.id.email, "");
        type(login, R.id.password, ADMIN_PASSWORD);
        click(login, R.id.btnLogin);
        // The condition is already true, so this wait only lets queued work run before the checks
        // below.
        waitUntil(() -> true);

        assertEquals(login.getString(R.string.error_field_required),
                String.valueOf(((TextInputLayout) login.findViewById(R.id.emailLayout)).getError()));
        // No recorded request shows the empty email is caught before any call is made.
        assertEquals(0, server.requests().size());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void aDamagedStoredUserStartsOnTheSignIn() throws Exception {
        // Saves an object cut off after its first key under "user_data"; because the launch below
        // must start no other screen, an unreadable saved user leaves the login screen up.
        RuntimeEnvironment.getApplication().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).edit()
                .putString("user_data", "{\"user_email\":").commit();
        assertNull(shadowOf(AppStart.launch()).getNextStartedActivity());
    }

    @Test
    public void signInLoadsTheUserThenOpensTheMainMenuAndRemembersTheEmail() throws Exception {
        signIn();

        AppData data = AppData.sharedInstance();
        assertEquals(ADMIN, data.user.email);
        // Expected values are read from the server's stored collections, so the test hard-codes no
        // names or counts.
        assertEquals(stored("accounts").get(0).getAsJsonObject().get("name").getAsString(), data.accounts.get(0).name);
        assertEquals(stored("workflows").size(), data.myWorkflows.size());
        assertEquals(stored("stages").size(), data.allStages.size());
        // The first recorded request must be the token POST, so the data loads come after
        // authentication.
        assertTrue(server.requests().get(0).startsWith("POST /api/token"));

        // A fresh launch after sign-in shows the remembered email in the login field.
        Activity again = AppStart.launch();
        assertEquals(ADMIN, ((EditText) again.findViewById(R.id.email)).getText().toString());
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() throws Exception {
        Activity login = AppStart.launch();
        type(login, R.id.email, ADMIN);
        type(login, R.id.password, "wrong-password");
        click(login, R.id.btnLogin);

        // The toast appears only once the server's reply is handled, so the check waits for it.
        waitUntil(() -> latestToast() != null);
        assertEquals("Invalid email or password", latestToast());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void signOutGoesBackToTheLoginScreenWithTheEmail() throws Exception {
        MainActivity main = signIn();
        click(main, R.id.logoutBtn);

        Activity login = next(main, LoginActivity.class);
        // Main must be finishing, so it does not stay below the new login screen.
        assertTrue(main.isFinishing());
        assertEquals(ADMIN, ((EditText) login.findViewById(R.id.email)).getText().toString());
    }

    @Test
    public void mainMenuTilesOpenTheirScreens() throws Exception {
        MainActivity main = signIn();
        // tiles and screens are parallel arrays matched by index; the email and SMS tiles both
        // lead to the same recipient screen.
        int[] tiles = {R.id.leads_view, R.id.calendar_view, R.id.fag_view, R.id.email_view, R.id.sms_view, R.id.user_ico};
        Class<?>[] screens = {LeadsActivity.class, CalendarActivity.class, FAQActivity.class,
                LeadSelectedActivity.class, LeadSelectedActivity.class, MyProfileActivity.class};
        for (int i = 0; i < tiles.length; i++) {
            click(main, tiles[i]);
            // asSubclass turns the Class<?> into a Class of Activity for next, and fails with
            // ClassCastException for any other class.
            next(main, screens[i].asSubclass(Activity.class));
        }
    }
}
