/*
 * Opens the profile screen from the main menu's user tile, edits it, saves with the menu's save
 * action, and then reads the user record the server stored to see what was sent. One test changes
 * the name, timezone, daily-summary flag and password; the other runs the password checks and
 * confirms that saving with nothing changed closes the screen without any PUT request.
 */
package io.jalvarex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.CheckBox;
import android.widget.Spinner;

import com.google.gson.JsonObject;

import io.jalvarex.screnns.profile.MyProfileActivity;

import org.junit.Test;

public class ProfileTest extends LeadPathsTest {

    @Test
    public void savesTheChangedNameTimezoneDailySummaryAndPassword() throws Exception {
        MyProfileActivity profile = openProfile();
        assertEquals(ADMIN, text(profile, R.id.emailTxt));
        CheckBox daily = profile.findViewById(R.id.daily_summaries_checkbox);
        assertTrue(daily.isChecked());
        Spinner timezone = profile.findViewById(R.id.time_zone_picker);
        // The initial state comes from the loaded user: daily summaries on and the Eastern time
        // label selected.
        assertEquals("(GMT-05:00) Eastern Time (US & Canada)", timezone.getSelectedItem());

        type(profile, R.id.nameTxt, "Alice Adams");
        daily.setChecked(false);
        // The entry is picked by its shown label, which position turns into an index.
        timezone.setSelection(position(timezone, "(GMT+00:00) London"));
        waitUntil(() -> true);
        type(profile, R.id.newPasswordTxt, "newpass1");
        type(profile, R.id.confirmPasswordTxt, "newpass1");
        shadowOf(profile).clickMenuItem(R.id.action_save);
        waitUntil(profile::isFinishing);

        JsonObject user = stored("users", 1);
        assertEquals("Alice Adams", user.get("name").getAsString());
        // The label "(GMT+00:00) London" is stored as just "London", so the screen sends a short
        // zone name rather than the label.
        assertEquals("London", user.get("timezone").getAsString());
        assertFalse(user.get("send_daily_summary").getAsBoolean());
        assertEquals("newpass1", user.get("password").getAsString());
        // The email stays as it was after the save.
        assertEquals(ADMIN, user.get("email").getAsString());
    }

    @Test
    public void checksThePasswordAndSendsNothingWhenNothingChanged() throws Exception {
        MyProfileActivity profile = openProfile();
        type(profile, R.id.newPasswordTxt, "abcdef1");
        type(profile, R.id.confirmPasswordTxt, "abcdef2");
        shadowOf(profile).clickMenuItem(R.id.action_save);
        // A mismatched confirmation is reported first; the next attempt matches but has three
        // characters, which fails the length rule.
        assertEquals(profile.getString(R.string.confirm_pass_must_be_the_same), latestToast());

        type(profile, R.id.newPasswordTxt, "abc");
        type(profile, R.id.confirmPasswordTxt, "abc");
        shadowOf(profile).clickMenuItem(R.id.action_save);
        assertEquals(profile.getString(R.string.pass_leng_err), latestToast());
        // A failed check keeps the screen open.
        assertFalse(profile.isFinishing());

        type(profile, R.id.newPasswordTxt, "");
        type(profile, R.id.confirmPasswordTxt, "");
        shadowOf(profile).clickMenuItem(R.id.action_save);
        // With empty password fields and no other edit, save closes the screen at once.
        assertTrue(profile.isFinishing());
        waitUntil(() -> true);
        // The request list doubles as the failure message; no recorded request may contain PUT.
        assertFalse(server.requests().toString(), server.requests().toString().contains("PUT"));
    }

    private MyProfileActivity openProfile() throws Exception {
        MainActivity main = signIn();
        click(main, R.id.user_ico);
        MyProfileActivity profile = next(main, MyProfileActivity.class);
        // Waits for the user's name to load, so typing starts on a filled form.
        waitUntil(() -> "Alice Admin".equals(text(profile, R.id.nameTxt)));
        waitUntil(() -> true);
        return profile;
    }

    /**
     * Linear search comparing each item with equals; an unknown label fails the test with an
     * AssertionError carrying that label.
     */
    private static int position(Spinner spinner, String item) {
        for (int i = 0; i < spinner.getCount(); i++) {
            if (item.equals(spinner.getItemAtPosition(i))) {
                return i;
            }
        }
        throw new AssertionError(item);
    }
}
