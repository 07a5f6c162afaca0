package io.jalvarex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.design.widget.TextInputLayout;

import crmstub.AppStart;

import org.junit.Test;

public class LoginTest extends AppTest {

    @Test
    public void emptyEmailShowsRequiredErrorAndSendsNothing() throws Exception {
        Activity login = AppStart.launch();
        type(login, R.id.password, ADMIN_PASSWORD);
        click(login, R.id.btnLogin);
        Thread.sleep(200);
        waitUntil(() -> true);

        assertEquals(login.getString(R.string.error_field_required),
                String.valueOf(((TextInputLayout) login.findViewById(R.id.emailLayout)).getError()));
        assertEquals(0, server.requests().size());
        assertNull(shadowOf(login).getNextStartedActivity());
    }
}
