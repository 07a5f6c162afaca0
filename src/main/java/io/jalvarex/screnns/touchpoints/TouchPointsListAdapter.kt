/*
 * Shows a fixed list of touch point records as cards in a RecyclerView, tinting each card by its
 * label and showing the reminder delay in whole hours. onCreateViewHolder inflates one row layout,
 * and onBindViewHolder hands the item at that position to EmailViewHolder.onBind, which fills
 * every view and uses getColor and toHours. The one mutable state is the click listener, which all
 * holders share and read only when a row's edit icon is tapped.
 */
package io.jalvarex.screnns.touchpoints

import android.content.Context
import android.graphics.Color
import android.support.v4.content.ContextCompat
import android.support.v7.widget.CardView
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import io.jalvarex.R
import io.jalvarex.utility.Helper
import java.util.concurrent.TimeUnit

class TouchPointsListAdapter(private val items: List<TouchPointItemItem>) : RecyclerView.Adapter<TouchPointsListAdapter.EmailViewHolder>() {

    // Maps a touch point label to its color: -1 without a label, cyan for unknown labels.
    private fun getColor(ctx: Context, label: String?): Int {

        label ?: return -1
        if (label.isEmpty()) return -1

        // The key is trimmed and lowercased, and so is each resource string, so a label such as "
        // Green " matches the green entry. The map is rebuilt from the current context's strings
        // on every call.
        val key = label.trim().toLowerCase()

        return mapOf(
            ctx.getString(R.string.called_once_s).trim().toLowerCase() to R.color.scarlet_38,
            ctx.getString(R.string.called_twice_s).trim().toLowerCase() to R.color.bluish_ligh,
            ctx.getString(R.string.asphalt).trim().toLowerCase() to R.color.warm_grey_99,
            ctx.getString(R.string.green).trim().toLowerCase() to R.color.apple_green,
            ctx.getString(R.string.yellow).trim().toLowerCase() to R.color.sun_yellow_54,
            ctx.getString(R.string.purple).trim().toLowerCase() to R.color.lilac
        )[key]?.run {
            // Here this is the color resource id, resolved to an ARGB int.
            ContextCompat.getColor(ctx, this)
        } ?: Color.CYAN
    }

    inner class EmailViewHolder(private val root: View) : RecyclerView.ViewHolder(root) {

        fun onBind(item: TouchPointItemItem) {
            // A missing or empty label gives -1, which as an ARGB int is opaque white, for both
            // the card background and the label text.
            val color = getColor(root.context, item.label)
            root.findViewById<TextView>(R.id.touchPointLabelTxt).text = item.ofType
            root.findViewById<CardView>(R.id.touchPointLabel).setCardBackgroundColor(color)
            root.findViewById<TextView>(R.id.layoutSmsFromTxt).text =
                "RESPONSE: ${item.response}"
            root.findViewById<TextView>(R.id.layoutSmsToTxt).text = "${item.label}"
            root.findViewById<TextView>(R.id.layoutSmsMsgTxt).text = item.note
            root.findViewById<TextView>(R.id.layoutSmsToTxt).setTextColor(color)

            // The bottom label is cleared, then written when the reminder time is positive, so a
            // reused row shows no reminder of the item it showed before.
            root.findViewById<TextView>(R.id.layoutSmsBottomLabelTxt).text = ""
            // A null, zero or negative delay, or a false hasReminder, leaves the label empty.
            item.remindAfterSeconds?.takeIf { it > 0 }?.let {
                if (item.hasReminder) {
                    root.findViewById<TextView>(R.id.layoutSmsBottomLabelTxt).text =
                        "Reminder after ${toHours(it)} hour(s)"
                } else {
                    root.findViewById<TextView>(R.id.layoutSmsBottomLabelTxt).text = ""
                }
            }

            root.findViewById<TextView>(R.id.touchPointTopRightLabel).text =
                Helper.humanRedeableTime(item.createdAt)

            // The listener is read at click time, so one set after binding still receives clicks,
            // and with none set the tap is ignored.
            root.findViewById<ImageView>(R.id.touchEditItem).setOnClickListener {
                listener?.selected(item.id)
            }
        }

        /**
         * Conversion truncates, so 5400 seconds shows 1 hour and 3000 seconds shows 0 hours.
         */
        private fun toHours(time: Int?): Long {
            return time?.toLong()?.run {
                TimeUnit.SECONDS.toHours(this)
            } ?: 0L
        }

    }

    interface ClickListener {
        fun selected(id: Int)
    }

    /**
     * One listener is shared by every row and replaced by each setListener call.
     */
    private var listener: ClickListener? = null

    fun setListener(listener: ClickListener) {
        this.listener = listener
    }

    data class TouchPointItemItem(
        val id: Int,
        val response: String?,
        val label: String?,
        val note: String?,
        val remindAfterSeconds: Int?,
        val ofType: String?,
        val createdAt: String?,
        val hasReminder: Boolean
    )

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EmailViewHolder {

        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.layout_touch_point_item, parent, false)

        return EmailViewHolder(view)
    }

    override fun onBindViewHolder(holder: EmailViewHolder, position: Int) {
        // The position must be below items.size, which getItemCount reports.
        holder.onBind(items[position])
    }

    override fun getItemCount(): Int {
        return items.size
    }
}
