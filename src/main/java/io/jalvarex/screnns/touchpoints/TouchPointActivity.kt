/*
 * Lists touch points in a RecyclerView and opens AddTouchPointActivity to edit a tapped item or to
 * add a new one. On create it shows an empty list, then replaces the adapter when NetworkManager
 * returns the touch points. A separate leads request sets noWorkflows, which blocks the add
 * action. Returning from the edit screen with request code 100 reloads the list with cached set to
 * true.
 */
package io.jalvarex.screnns.touchpoints

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.Menu
import android.view.MenuItem
import android.widget.TextView
import android.widget.Toast

import io.jalvarex.R
import io.jalvarex.screnns.BaseActivity
import io.jalvarex.server.NetworkManager
import io.jalvarex.utility.Helper
import io.jalvarex.utility.setVisibility

import timber.log.Timber

class TouchPointActivity : BaseActivity() {

    /**
     * Stays false until the leads reply arrives, so adding is allowed before then.
     */
    private var noWorkflows = false


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_touch_point)
        configureDefaultToolbar(resources.getString(R.string.touch_points))

        val emailsList = findViewById<RecyclerView>(R.id.emailsList)
        // An empty adapter first, so the list and empty label are in place before the network
        // reply.
        emailsList.adapter = createTouchPointAdapter(emptyList())
        setSupportActionBar(findViewById(R.id.toolbar))

        updateTouchPoints()

        NetworkManager.getAllLeads(true) { res ->
            showProgress(false)
            // Throws if there is no current lead. noWorkflows becomes true when res is null or no
            // instance has this lead's id.
            val lead = Helper.getCurrentLead()!!
            val lead_id = lead.id
            val isThere = res?.instances?.firstOrNull { it.lead_id == lead_id }
            //if there exists atleast one workflow with the lead_id as in the input then ok

            noWorkflows = isThere == null
        }
    }

    private fun createTouchPointAdapter(items: List<TouchPointsListAdapter.TouchPointItemItem>): TouchPointsListAdapter {
        // Each new adapter also sets the empty label's visibility from whether items is empty.
        findViewById<TextView>(R.id.emptyLabel).setVisibility(items.isEmpty())

        val adapter = TouchPointsListAdapter(items)

        adapter.setListener(object : TouchPointsListAdapter.ClickListener {
            override fun selected(id: Int) {
                val intent = Intent(this@TouchPointActivity, AddTouchPointActivity::class.java)
                intent.putExtra(EXTRA_SELECTED_TOUCH_POINT_ID, id)
                // Request code 100 is the one onActivityResult reacts to.
                startActivityForResult(intent, 100)
            }
        } )

        return adapter
    }

    private fun updateTouchPoints(cashed: Boolean = false) {
        NetworkManager.getAllTouchPoints(cashed) { touchpoints ->
            if (touchpoints == null) {
                // On a null reply the previous adapter and items stay shown.
                return@getAllTouchPoints
            }
            val items = touchpoints.map {
                // Throws if any touch point has a null id.
                TouchPointsListAdapter.TouchPointItemItem(it.id!!, it.response, it.label, it.note,
                        it.remind_after_seconds, it.of_type, it.created_at, it.set_reminder)
            }
            // A new adapter replaces the old one rather than updating it, which also refreshes the
            // empty label.
            val adapter = createTouchPointAdapter(items)
            val emailsList = findViewById<RecyclerView>(R.id.emailsList)
            emailsList.adapter = adapter
            adapter.notifyDataSetChanged()

            Timber.d("updateTouchPoints")
        }
    }



    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_plus_list, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when(item.itemId) {

            R.id.action_add -> {
                if (noWorkflows) {
                    Toast.makeText(this, "you need at least one workflow", Toast.LENGTH_SHORT).show()
                    // This returns from onOptionsItemSelected itself, so the toast is shown and
                    // the item is reported unhandled.
                    return false
                }

                val intent = Intent(this, AddTouchPointActivity::class.java)
                startActivityForResult(intent, 100)
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == 100) {
            // A result code of 100 reloads at once; any other result reloads after a 250 ms delay
            // on the main looper.
            if (resultCode == 100) {
                updateTouchPoints(true)
            } else {
                Handler(Looper.getMainLooper()).postDelayed({
                    updateTouchPoints(true)
                }, 250)
            }
        }
    }

}
