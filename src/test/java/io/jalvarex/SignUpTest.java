/*
 * Opens the sign-up screen from the login screen, waits for the license text fetched from the
 * server, then fills and submits the form. One test walks the field checks and shows that only the
 * license request reached the server. Another signs up, lands on the leads screen with its welcome
 * dialog and finds the new user stored. The last opens the full license from the terms text.
 */
package io.jalvarex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;

import crmstub.AppStart;

import io.jalvarex.screnns.EulaActivity;
import io.jalvarex.screnns.leads.LeadsActivity;

import org.junit.Test;

public class SignUpTest extends AppTest {

    /** Opens the sign-up screen from the login screen, once the EULA's title has come. */
    private Activity openSignUp() throws Exception {
        Activity login = AppStart.launch();
        click(login, R.id.btnSignUp);
        Activity signUp = next(login, SignUpActivity.class);
        // The description gains this text only after the license arrives, so form actions wait for
        // it.
        waitUntil(() -> ((TextView) signUp.findViewById(R.id.txt_description)).getText().toString()
                .contains("Software License Agreement"));
        return signUp;
    }

    /**
     * String.valueOf turns a missing error into "null", so a comparison fails instead of throwing.
     */
    private static String error(Activity activity, int layout) {
        return String.valueOf(((TextInputLayout) activity.findViewById(layout)).getError());
    }

    /**
     * Every field is retyped on each call, so values from an earlier attempt never carry over.
     */
    private static void fill(Activity activity, String name, String email, String password, String confirm, String company) {
        type(activity, R.id.name, name);
        type(activity, R.id.email, email);
        type(activity, R.id.password, password);
        type(activity, R.id.confirmPassword, confirm);
        type(activity, R.id.company, company);
        click(activity, R.id.btnSignUp);
    }

    @Test
    public void fieldsAreCheckedBeforeAnythingIsSent() throws Exception {
        Activity signUp = openSignUp();

        // Each attempt fixes the previous fault so the next rule shows: all empty trips the name
        // check, a five-character password is too short, six with a different confirmation
        // mismatches, and an empty company is required.
        fill(signUp, "", "", "", "", "");
        assertEquals(signUp.getString(R.string.error_field_required), error(signUp, R.id.nameLayout));
        fill(signUp, "Ann", "ann@crm.test", "12345", "12345", "Acme");
        assertEquals(signUp.getString(R.string.pass_leng_err), error(signUp, R.id.passwordLayout));
        fill(signUp, "Ann", "ann@crm.test", "123456", "654321", "Acme");
        assertEquals(signUp.getString(R.string.confirm_pass_must_be_the_same), error(signUp, R.id.confirmPasswordLayout));
        fill(signUp, "Ann", "ann@crm.test", "123456", "123456", "");
        assertEquals(signUp.getString(R.string.error_field_required), error(signUp, R.id.companyLayout));

        waitUntil(() -> true);
        // A single request, the license GET, means none of the four attempts was sent.
        assertEquals(1, server.requests().size());
        assertTrue(server.requests().get(0).startsWith("GET /api/legal_documents/eula"));
    }

    @Test
    public void signUpCreatesTheAccountSignsInAndWelcomesOnTheLeadsScreen() throws Exception {
        Activity signUp = openSignUp();
        fill(signUp, "Ann Lee", "ann@crm.test", "123456", "123456", "Acme");

        LeadsActivity leads = next(signUp, LeadsActivity.class);
        // The welcome dialog on the leads screen marks a finished sign-up.
        waitUntil(() -> leads.findViewById(R.id.dialog_sign_up).getVisibility() == View.VISIBLE);
        JsonObject user = null;
        // Scans every stored user for the new email; the last match wins, and no match leaves user
        // null so the next line throws.
        for (int i = 0; i < stored("users").size(); i++) {
            JsonObject candidate = stored("users").get(i).getAsJsonObject();
            if ("ann@crm.test".equals(candidate.get("email").getAsString())) {
                user = candidate;
            }
        }
        assertEquals("Ann Lee", user.get("name").getAsString());
        // contains compares whole request lines, so one must be exactly the token POST with its
        // trailing slash.
        assertTrue(server.requests().contains("POST /api/token/"));
    }

    @Test
    public void theTermsTextOpensTheServersEula() throws Exception {
        Activity signUp = openSignUp();
        signUp.findViewById(R.id.txt_description).performClick();

        EulaActivity eula = next(signUp, EulaActivity.class);
        waitUntil(() -> ((TextView) eula.findViewById(R.id.fullscreen_content)).getText().toString()
                .contains("sample agreement text"));
        // The last-updated line also comes from the server's license.
        assertTrue(((TextView) eula.findViewById(R.id.fullscreen_last_updated)).getText().toString()
                .contains("2024-01-01"));
    }
}
