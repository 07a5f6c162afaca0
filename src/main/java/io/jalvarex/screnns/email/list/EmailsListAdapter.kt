/*
 * Renders email log entries as rows of a RecyclerView. The adapter holds a fixed list, so a caller
 * shows new data by building a new adapter. Each bind takes one status branch: delivered first,
 * then cancelled, then neither. It then sets the subject and decides the bottom bar from the open
 * data. That last step overrides any bar visibility the status branch set. Branches set visibility
 * explicitly because holders are recycled across items.
 */
package io.jalvarex.screnns.email.list

import android.support.constraint.Group
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import io.jalvarex.R
import io.jalvarex.utility.setVisibility

class EmailsListAdapter(private val items: List<EmailItem>) : RecyclerView.Adapter<EmailsListAdapter.EmailViewHolder>() {

    private var listener: ClickListener? = null

    /**
     * Times arrive as display strings that are already formatted, and the text fields may be null.
     */
    data class EmailItem(
        val subject: String?, val isCancelled: Boolean, val cancellationReason: String?,
        val isDelivered: Boolean, val deliveredAt: String?, val sentAt: String?, val openCount: Int,
        val lastOpenedAt: String?
    )

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EmailViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        val view = layoutInflater.inflate(R.layout.layout_email_item, parent, false)
        return EmailViewHolder(view)
    }

    override fun onBindViewHolder(holder: EmailViewHolder, position: Int) {
        // position is a valid index into items because getItemCount reports items.size.
        holder.onBind(items[position])
    }

    fun setListener(listener: ClickListener) {
        this.listener = listener
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Callback type stored by setListener. It receives a position and a text.
     */
    interface ClickListener {
        fun selected(position: Int, txt: String)
    }

    class EmailViewHolder(private val root: View) : RecyclerView.ViewHolder(root) {

        fun onBind(item: EmailItem) {
            // A line break is added after each hyphen, so "a-b" shows as "a-" above "b".
            root.findViewById<TextView>(R.id.emailTopRightLabel).text = "Sent on " + item.sentAt?.replace("-", "-\n")
            // Delivered is checked first, so an item that is both delivered and cancelled shows as
            // delivered.
            if (item.isDelivered) {
                // Restores the label that a previous cancelled item may have hidden in this
                // recycled holder.
                root.findViewById<TextView>(R.id.emailTopRightLabel).visibility = View.VISIBLE
                root.findViewById<TextView>(R.id.emailTopLeftLabel).text = "on " + item.deliveredAt?.replace("-", "-\n")
                root.findViewById<TextView>(R.id.emailLabel).text = root.context.resources.getString(R.string.delivered)
                root.findViewById<TextView>(R.id.emailLabel).setTextColor(
                    ContextCompat.getColor(root.context, R.color.green_label_text)
                )
            } else if (item.isCancelled) {
                root.findViewById<TextView>(R.id.emailTopRightLabel).visibility = View.GONE
                // This GONE lasts only until the bottom bar visibility is recomputed below from
                // the open data.
                root.findViewById<Group>(R.id.emailMessageBottomBar).visibility = View.GONE
                root.findViewById<TextView>(R.id.emailTopLeftLabel).text =
                    "on " + item.cancellationReason?.replace("-", "-\n")
                root.findViewById<TextView>(R.id.emailLabel).text = root.context.resources.getString(R.string.canceled)
                root.findViewById<TextView>(R.id.emailLabel).setTextColor(
                    ContextCompat.getColor(root.context, R.color.red_label_text)
                )
            } else {
                // Neither: a recycled row drops the status of the log it showed before.
                root.findViewById<TextView>(R.id.emailTopRightLabel).visibility = View.VISIBLE
                root.findViewById<TextView>(R.id.emailTopLeftLabel).text = ""
                root.findViewById<TextView>(R.id.emailLabel).text = ""
            }
            root.findViewById<TextView>(R.id.emailMessage).text = item.subject
            // Example: with openCount 0 and lastOpenedAt empty, the bar is hidden. With openCount
            // 3, it is shown with "Opened 3 times".
            val showEmailBottomBar = item.openCount > 0 || !item.lastOpenedAt.isNullOrEmpty()
            root.findViewById<Group>(R.id.emailMessageBottomBar).setVisibility(showEmailBottomBar)
            if (showEmailBottomBar) {
                root.findViewById<TextView>(R.id.emailBottomLeftLabel).text =
                    if (item.openCount > 0) "Opened ${item.openCount} times" else ""
                root.findViewById<TextView>(R.id.emailBottomRightLabel).text = "Last opened at ${item.lastOpenedAt}"
            }
        }
    }

}
