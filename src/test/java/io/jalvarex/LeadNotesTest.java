/*
 * Checks a lead's notes screen end to end: John Carter's two notes are listed, then a note is
 * added. On the add screen, saving with no text only shows a toast. Typing "@" opens the user
 * list, and further letters filter it. Picking a user completes the mention. The saved note is
 * then checked both in the fake server's store and as a new row on the notes list.
 */
package io.jalvarex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import io.jalvarex.screnns.leadinfo.LeadInfoActivity;
import io.jalvarex.screnns.notes.LeadNotesListActivity;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class LeadNotesTest extends OpenedLeadTest {

    /**
     * Waits until the list has laid out a child at that position, then joins its name and
     * description as "name: description", so one assertion checks both. getChildAt counts laid-out
     * children, which match adapter positions only while the list is short enough to show from its
     * first row.
     */
    private static String note(ListView list, int position) {
        waitUntil(() -> list.getChildCount() > position);
        return text(list.getChildAt(position), R.id.name) + ": " + text(list.getChildAt(position), R.id.description);
    }

    @Test
    public void listsTheLeadsNotesAndAddsOneMentioningAUser() throws Exception {
        openLeads();
        ActivityController<LeadInfoActivity> screen = openLead("John Carter");
        click(screen.get(), R.id.notes_item);
        ActivityController<LeadNotesListActivity> notesScreen = open(screen, LeadNotesListActivity.class);
        ListView notes = notesScreen.get().findViewById(R.id.emailsList);
        assertEquals(2, notes.getAdapter().getCount());
        assertEquals("Alice Admin: Wants the premium shingles.", note(notes, 0));
        assertEquals("Mark Manager: Asked for a second quote on gutters.", note(notes, 1));

        shadowOf(notesScreen.get()).clickMenuItem(R.id.action_add);
        NoteAddActivity add = open(notesScreen, NoteAddActivity.class).get();
        // a note needs text
        click(add, R.id.btn_save);
        // The empty save is refused with this toast and the add screen stays open.
        assertEquals("Please add note", latestToast());
        assertFalse(add.isFinishing());

        ListView users = add.findViewById(R.id.user_list);
        type(add, R.id.note, "Call @");
        assertEquals(View.VISIBLE, users.getVisibility());
        assertEquals(3, users.getAdapter().getCount());
        type(add, R.id.note, "Call @Mark");
        assertEquals(1, users.getAdapter().getCount());
        clickRow(users, 0);
        EditText text = add.findViewById(R.id.note);
        // Picking the row replaces the typed "@Mark" with the lower-case "@mark" and a trailing
        // space, so the text can go on directly, and the list hides again.
        assertEquals("Call @mark ", text.getText().toString());
        assertEquals(View.GONE, users.getVisibility());
        text.append("about the gutters");
        click(add, R.id.btn_save);
        back(notesScreen, add);

        // The note is stored with id 5 under lead 1, and the mention is kept as plain text.
        assertStored("notes", 5, "text", "Call @mark about the gutters", "lead_id", 1);
        assertEquals(3, notes.getAdapter().getCount());
        // The new note is appended third, under the author name Alice Admin rather than the
        // mentioned user.
        assertEquals("Alice Admin: Call @mark about the gutters", note(notes, 2));
    }
}
