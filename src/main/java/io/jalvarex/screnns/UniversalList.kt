/*
 * Shows a string array passed in the starting intent as a tappable list and reports the choice
 * back to the caller. The caller puts the array under EXTRA_DATA. A tap returns RESULT_OK with the
 * tapped index under EXTRA_POSITION. The back key or the toolbar's home arrow returns
 * RESULT_CANCELED.
 */
package io.jalvarex.screnns

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.view.MenuItem
import android.widget.Toast
import io.jalvarex.R
import io.jalvarex.screnns.sms.SimpleTextAdapter

/**
 * Intent extra key for the String array the list shows; read in onCreate.
 */
const val EXTRA_DATA = "EXTRA_DATA"
/**
 * Result extra key for the index of the tapped row, as passed by the adapter's listener.
 */
const val EXTRA_POSITION = "EXTRA_POSITION"

class UniversalList : BaseActivity() {
    private lateinit var data: Array<String>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_universal)
        //get the data

        if(intent.hasExtra(EXTRA_DATA)) {
            data = intent.getStringArrayExtra(EXTRA_DATA)
        } else {
            Toast.makeText(this, "no data", Toast.LENGTH_SHORT).show()
            // Without the extra, onCreate stops here, so no adapter, toolbar or result is set.
            return
        }

        configureDefaultToolbar(resources.getString(R.string.users))

        val adapter = SimpleTextAdapter(data)
        adapter.setListener(object : SimpleTextAdapter.ClickListener {
            override fun selected(position: Int, text: String) {
                // A new intent carries the result, so only the position goes back to the caller
                // and the text is dropped.
                val intent = Intent()
                intent.putExtra(EXTRA_POSITION, position)
                setResult(Activity.RESULT_OK, intent)
                finish()
            }
        })

        findViewById<RecyclerView>(R.id.universalList).apply {
            this.adapter = adapter
        }

        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if(item.itemId == android.R.id.home) {
            // onBackPressed sets RESULT_CANCELED and finishes, so the home arrow and the back key
            // end the screen the same way.
            onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        setResult(Activity.RESULT_CANCELED, intent)
        finish()
    }
}
