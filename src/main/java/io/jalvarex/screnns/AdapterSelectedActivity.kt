/*
 * Lets the user pick one string from a list supplied by a calling activity and returns the picked
 * index. start serializes the list to JSON and launches the screen for a result with a title and
 * button label; onCreate decodes the list, applies the texts and shows every item. Typing in the
 * search field narrows the shown rows, and shownPositions maps a tapped row back to its index in
 * the full list, kept in selectedPosition. The button returns RESULT_OK with that index under
 * EXTRA_ARG_POSITION, and back returns RESULT_CANCELED.
 */
package io.jalvarex.screnns

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.TextWatcher
import android.widget.Button
import android.widget.EditText

import com.google.gson.Gson

import io.jalvarex.R
import io.jalvarex.screnns.sms.SimpleTextAdapter

class AdapterSelectedActivity : BaseActivity() {
    private lateinit var adapter: SimpleTextAdapter
    private val items: MutableList<String> = mutableListOf()

    companion object {
        val EXTRA_TITLE = "EXTRA_TITLE"

        val EXTRA_BTN_TITLE = "EXTRA_BTN_TITLE"

        val EXTRA_LIST = "EXTRA_LIST"

        val EXTRA_ARG_POSITION = "EXTRA_ARG_POSITION"

        fun start(ctx: Activity, requestCode: Int,
                  title: String,
                  btnTitle: String,
                  items: List<String>) {

            ctx.startActivityForResult(

                    Intent(ctx, AdapterSelectedActivity::class.java).apply {
                        putExtra(EXTRA_TITLE, title)
                        putExtra(EXTRA_BTN_TITLE, btnTitle)
                        // The list travels as one JSON string and is decoded with Gson in
                        // onCreate.
                        putExtra(EXTRA_LIST, Gson().toJson(items))
                    },
                    requestCode
            )
        }
    }

    /**
     * Read fresh from the intent on each access; an absent intent or extra gives an empty string.
     */
    private val txtTitle: String
        get() {
            var txtTitle: String = ""
            intent?.let {
                if (it.hasExtra(EXTRA_TITLE)) {
                    txtTitle = it.getStringExtra(EXTRA_TITLE)
                }
            }
            return txtTitle
        }

    private val btnTxtTitle: String
        get() {
            var btnTxtTitle: String = ""
            intent?.let {
                if (it.hasExtra(EXTRA_BTN_TITLE)) {
                    btnTxtTitle = it.getStringExtra(EXTRA_BTN_TITLE)
                }
            }
            return btnTxtTitle
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_default_adapter)

        if (intent != null) {
            if (intent.hasExtra(EXTRA_LIST)) {
                // Without this extra, items stays empty and the screen shows no rows.
                val list = Gson().fromJson(intent.getStringExtra(EXTRA_LIST),
                        List::class.java) as List<String>
                items.clear()
                items.addAll(list)
            }
        }

        configureDefaultToolbar(txtTitle)

        findViewById<Button>(R.id.btnSelected).apply {
            text = btnTxtTitle
        }

        findViewById<EditText>(R.id.searchView).apply {
            addTextChangedListener(searchQueryListener)
        }

        findViewById<Button>(R.id.btnSelected).apply {
            setOnClickListener { returnBack() }
        }

        // Must be set before any tap, so that with no filter row i maps to item i.
        shownPositions = items.indices.toList()
        updateAdapter(items)
    }

    /**
     * -1 means no row has been tapped, and is returned as-is.
     */
    private var selectedPosition: Int = -1
    /**
     * Callback invoked when an item in the list has been selected.
     */
    private val listener = { position: Int, _: String ->  selectedPosition = shownPositions[position] }
    /**
     * The positions in items of the rows shown now, so a tapped row maps back to the full list.
     */
    private var shownPositions: List<Int> = listOf()
    /**
     * Callback for changes in the search view input
     */
    private val searchQueryListener = object : TextWatcher {
        override fun afterTextChanged(s: Editable) {}

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

        // The match is a case-sensitive substring test, and an empty query keeps every item.
        // Positions reported afterwards still index items, through shownPositions.
        override fun onTextChanged(newText: CharSequence, start: Int, before: Int, count: Int) {
            // Example: items [apple, grape, plum] and query "l" keep rows apple and plum, so
            // shownPositions is [0, 2] and tapping the second row sets selectedPosition to 2.
            shownPositions = items.indices.filter { items[it].contains(newText) }
            // The same test in the same order as above, so shown row i lines up with
            // shownPositions[i].
            val filteredItems: MutableList<String> = mutableListOf()
            items.forEach { item ->
                if (item.contains(newText)) {
                    filteredItems.add(item)
                }
            }
            updateAdapter(filteredItems)
        }
    }

    /**
     * Updates the adapter with new data
     */
    private fun updateAdapter(shownItems: List<String>) {
        // A new adapter is built on each update, so the row listener is attached again every time.
        adapter = SimpleTextAdapter(shownItems.toTypedArray())
        adapter.setListener { position: Int, item: String -> listener(position, item) }
        findViewById<RecyclerView>(R.id.leadsList).adapter = adapter
    }

    override fun onBackPressed() {
        setResult(Activity.RESULT_CANCELED)
        finish()
    }

    private fun returnBack() {
        Intent().apply {
            // The index refers to the full list and stays set even if a later filter hides that
            // row.
            putExtra(EXTRA_ARG_POSITION, selectedPosition)
            setResult(RESULT_OK, this)
            finish()
        }
    }
}
