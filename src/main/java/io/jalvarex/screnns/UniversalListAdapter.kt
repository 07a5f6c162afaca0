/*
 * Binds a list of AppData.Note items to item_note rows in an AdapterView. Each row shows the
 * note's creator name, its update time as formatted by Helper.updateTimeGMT, and its text rendered
 * from HTML. setData swaps the list and tells the view to redraw. getView reuses recycled rows
 * through a ViewHolder kept in each row's tag.
 */
package io.jalvarex.screnns

import android.content.Context
import android.os.Build
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import io.jalvarex.R
import io.jalvarex.screnns.leads.LeadsActivity
import io.jalvarex.utility.AppData
import io.jalvarex.utility.Helper
import java.util.ArrayList

class UniversalListAdapter(private val context: Context, notes: ArrayList<AppData.Note>) : BaseAdapter() {

    /**
     * This is nullable, though the constructor fills it through setData. getCount treats null as
     * empty, while getItem and getView use it with a non-null assertion.
     */
    private var notes: ArrayList<AppData.Note>? = null

    init {
        setData(notes)
    }

    /**
     * Stores the given list itself, not a copy, so later edits to it show only after another
     * setData or notifyDataSetChanged call.
     */
    fun setData(notes: ArrayList<AppData.Note>){
        this.notes = notes
        notifyDataSetChanged()
    }

    override fun getCount(): Int {
        return notes?.size ?: 0
    }

    override fun getItem(position: Int): Any {
        return notes!![position]
    }

    override fun getItemId(position: Int): Long {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0
    }


    override fun getView(position: Int, recycledView: View?, parent: ViewGroup): View {
        // A row is inflated, with its ViewHolder in the tag, when no recycled row is passed.
        val convertView = recycledView ?: LayoutInflater.from(parent.context)
                .inflate(R.layout.item_note, parent, false).apply { tag = ViewHolder(this) }
        val holder = convertView.tag as ViewHolder

        // With no notes, the row is returned without binding, so a recycled row keeps its earlier
        // text.
        if (notes == null || notes?.size == 0)
            return convertView

        val note = notes!![position]

        holder.index = position
        holder.nameTextView.text = note.created_by_name
        holder.timeTextView.text = Helper.updateTimeGMT(note.updated_at)

        // The two-argument Html.fromHtml exists only from API 24 (N), so older devices use the
        // single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // FROM_HTML_MODE_COMPACT: html block elements are followed by one line break.
            holder.descriptionTextView.text =  Html.fromHtml(note.text, Html.FROM_HTML_MODE_COMPACT)
        } else {
            holder.descriptionTextView.text =  Html.fromHtml(note.text)
        }

        // An argument of 0 is an UNSPECIFIED MeasureSpec for each dimension, so the text and then
        // the whole row are measured at their natural size.
        holder.descriptionTextView.measure(0,0)

        convertView.measure(0,0)
        return convertView
    }

    private inner class ViewHolder(itemView: View) {
        /**
         * Position of the note this row last showed; set in getView.
         */
        internal var index: Int = 0
        internal var nameTextView: TextView = itemView.findViewById(R.id.name)
        internal var timeTextView: TextView = itemView.findViewById(R.id.time)
        internal var descriptionTextView: TextView = itemView.findViewById(R.id.description)
    }

    /**
     * Casts the adapter's context to LeadsActivity and passes it the index. Any other context type
     * throws ClassCastException.
     */
    private fun onImportant(index: Int) {
        (context as LeadsActivity).updateImportant(index)
    }

}
