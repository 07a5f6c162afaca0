/*
 * Covers the FAQ screen and the contact form. The FAQ test waits for the four questions fetched
 * from the server and checks that tapping one expands its collapsed answer. The contact test
 * checks that an empty message starts nothing, and that a filled one hands the subject, the text
 * and the support address to a mail app through a chooser.
 */
package io.jalvarex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Spinner;

import io.jalvarex.screnns.contactus.ContactUsActivity;
import io.jalvarex.screnns.faq.FAQActivity;

import java.time.Duration;

import org.junit.Test;

public class FaqContactTest extends LeadPathsTest {

    @Test
    public void faqListsTheQuestionsAndOpensEachToItsAnswer() throws Exception {
        MainActivity main = signIn();
        click(main, R.id.fag_view);
        FAQActivity faq = next(main, FAQActivity.class);
        RecyclerView list = faq.findViewById(R.id.faq_list);
        // The adapter is set only once the questions arrive, so both null and the item count are
        // checked.
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 4);
        assertTrue(server.requests().contains("GET /faq"));

        View item = row(list, "How do I reset my password?");
        View answer = item.findViewById(R.id.sub_title);
        assertEquals("Open My Profile, enter the new password twice and save.", texts(answer).get(0));
        // The answer starts collapsed at zero height.
        waitUntil(() -> answer.getLayoutParams().height == 0);
        item.performClick();
        // Advancing the main looper by a second lets the expand animation run to its end before
        // the height is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(answer.getLayoutParams().height > 0);
    }

    @Test
    public void contactTileOpensContactUsWhichHandsTheMessageToAMailApp() throws Exception {
        MainActivity main = signIn();
        click(main, R.id.contact_us);
        ContactUsActivity contact = next(main, ContactUsActivity.class);

        // An empty message is not sent.
        click(contact, R.id.btn_send);
        assertNull(shadowOf(contact).getNextStartedActivity());

        ((Spinner) contact.findViewById(R.id.request_type)).setSelection(2);
        // The third request type, chosen just above, becomes the mail subject "Feature request"
        // asserted below.
        waitUntil(() -> true);
        type(contact, R.id.sms_message, "Please add a dark theme.");
        click(contact, R.id.btn_send);
        // The form wraps the send intent in a chooser, so the mail intent is read from the
        // chooser's extra.
        Intent chooser = shadowOf(contact).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("Feature request", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Please add a dark theme.", mail.getStringExtra(Intent.EXTRA_TEXT));
        assertArrayEquals(new String[]{"support@mail.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }
}
