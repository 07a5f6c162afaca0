/*
 * Shows SMS messages in a RecyclerView, with one inflated layout_sms_item row per SmSItem.
 * onCreateViewHolder inflates the row, and onBindViewHolder passes the item at that position to
 * EmailViewHolder.onBind. onBind fills in the sender, recipient and body text, then styles the row
 * by whether the message was sent or received.
 */
package io.jalvarex.screnns.email.list

import android.content.Context
import android.support.constraint.ConstraintLayout
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import io.jalvarex.R
import io.jalvarex.utility.Helper
import io.jalvarex.utility.setVisibility

/**
 * getItemCount and onBindViewHolder both read items, so every bound position must stay below
 * items.size.
 */
class SmsListAdapter(private val items: List<SmSItem>) : RecyclerView.Adapter<SmsListAdapter.EmailViewHolder>() {

    private var listener: ClickListener? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EmailViewHolder {
        // attachToRoot is false because RecyclerView attaches the row itself, while passing parent
        // lets the row's layout params resolve against it.
        return EmailViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.layout_sms_item, parent, false))
    }

    override fun onBindViewHolder(holder: EmailViewHolder, position: Int) {
        val item = items[position]
        holder.onBind(item)
    }

    fun setListener(listener: ClickListener) {
        this.listener = listener
    }

    override fun getItemCount(): Int = items.size

    class EmailViewHolder(private val root: View) : RecyclerView.ViewHolder(root) {

        /**
         * Looks each view up again on every bind rather than caching it. isSent drives four
         * choices: the bottom label's text and timestamp, its text colour, the container
         * background and the top label's visibility.
         */
        fun onBind(item: SmsListAdapter.SmSItem) {
            val fromTxt = root.findViewById<TextView>(R.id.layoutSmsFromTxt)
            fromTxt.text = "FROM: ${item.from}"
            val toTxt = root.findViewById<TextView>(R.id.layoutSmsToTxt)
            toTxt.text = "TO: ${item.to}"
            val msgTxt = root.findViewById<TextView>(R.id.layoutSmsMsgTxt)
            msgTxt.text = item.content
            val bottomLabel = root.findViewById<TextView>(R.id.layoutSmsBottomLabelTxt)

            // Sent messages show send_data with createdAt, and received ones show received_data
            // with updatedAt, so the two cases read different timestamp fields.
            val label = when {
                item.isSent -> getLabel(root.context, R.string.send_data, item.createdAt)
                else -> getLabel(root.context, R.string.received_data, item.updatedAt)
            }

            bottomLabel.text = label

            val color = when {
                item.isSent -> R.color.green_label_text
                else -> R.color.text_grey
            }
            val background = when {
                item.isSent -> android.R.color.white
                else -> R.color.eggshell
            }

            root.findViewById<TextView>(R.id.layoutSmsBottomLabelTxt).setTextColor(ContextCompat.getColor(root.context, color))
            root.findViewById<ConstraintLayout>(R.id.layoutSmsContainer).setBackgroundColor(ContextCompat.getColor(root.context, background))

            // Passes the inverse of isSent to the utility setVisibility extension.
            root.findViewById<TextView>(R.id.layoutSmsTopLabel).setVisibility(!item.isSent)
        }

        /**
         * txtRes must accept one format argument, which is filled with the string
         * Helper.humanRedeableTime returns for time.
         */
        private fun getLabel(ctx: Context, txtRes: Int, time: String?): String {
            return ctx.resources.getString(txtRes, Helper.humanRedeableTime(time))
        }

    }


    interface ClickListener {
        fun selected(position: Int, txt: String)
    }

    /**
     * createdAt and updatedAt stay raw strings until onBind formats them through getLabel.
     */
    data class SmSItem(val from: String, val to: String, val content: String, val isSent: Boolean, val createdAt: String, val updatedAt: String)

}
