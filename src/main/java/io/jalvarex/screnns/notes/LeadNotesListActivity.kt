/*
 * Lists the notes that belong to the currently selected leads. A lead counts as active unless its
 * active flag is false. The adapter is created once in onCreate and refilled on each onResume, so
 * notes added on the add screen show up on return. The empty label follows the whole notes
 * collection, not the filtered list.
 */
package io.jalvarex.screnns.notes

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import io.jalvarex.NoteAddActivity
import io.jalvarex.R
import io.jalvarex.adapter.NoteAdapter
import io.jalvarex.screnns.BaseActivity
import io.jalvarex.utility.AppData
import io.jalvarex.utility.setVisibility
import kotlinx.android.synthetic.main.activity_lead_notes_list.*

class LeadNotesListActivity : BaseActivity() {

    private lateinit var noteAdapter: NoteAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_lead_notes_list)
        configureDefaultToolbar(resources.getString(R.string.notes))
        noteAdapter = NoteAdapter(applicationContext, notes)
        emailsList.adapter = noteAdapter
        emailsList.divider = null
        setSupportActionBar(findViewById(R.id.toolbar))
    }

    override fun onResume() {
        super.onResume()
        // The notes getter recomputes the filter on each read, so this picks up any change made
        // while the screen was away.
        noteAdapter.setData(notes)
        emptyLabel.setVisibility(AppData.sharedInstance().notes.isEmpty())
    }

    private val notes:List<AppData.Note>
        get() {
            val global = AppData.sharedInstance()
            // A null active flag counts as active; only an explicit false drops the lead.
            val leads = global.selectedLeads.filter { it.active==null || it.active==true }
            // With active selected leads 3 and 7, only notes whose lead_id is 3 or 7 are kept.
            return AppData.sharedInstance().notes.filter { leads.map { it.id }.contains(it.lead_id) }.toList()
        }



    override fun onCreateOptionsMenu(menu: Menu): Boolean{
        menuInflater.inflate(R.menu.menu_plus_list, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_add ->{
                // Returning true marks the menu item as handled.
                startActivity(Intent(this, NoteAddActivity::class.java))
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }
}
