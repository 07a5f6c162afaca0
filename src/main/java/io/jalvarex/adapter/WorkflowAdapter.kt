/*
 * Shows, in a RecyclerView, the non-archived entries of AppData's selectedInstances whose ids
 * appear in a given id list, one row each with deal value, assignee, creation time and a
 * workflow/stage tag. setData rebuilds the row list and refreshes, and every bind reads that list
 * by position. Tapping a row's edit button stores that entry's index in selectedInstances as
 * AppData's selectedInstance, then calls the host activity's editWorkflow, which can read that
 * shared index.
 */
package io.jalvarex.adapter

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.mikepenz.iconics.view.IconicsImageButton

import io.jalvarex.R
import io.jalvarex.screnns.leadinfo.LeadInfoActivity
import io.jalvarex.tagview.Tag
import io.jalvarex.tagview.TagView
import io.jalvarex.utility.AppData
import io.jalvarex.utility.AppData.Instance
import io.jalvarex.utility.Helper

class WorkflowAdapter(private val context: LeadInfoActivity, instanceIds: ArrayList<Int>)
    : RecyclerView.Adapter<WorkflowAdapter.ViewHolder>() {

    private val instances = mutableListOf<Instance>()

    init {
        setData(instanceIds)
    }

    /**
     * Rows follow the order of instanceIds. A repeated id adds its instance again, and an id with
     * no match, or only archived matches, adds nothing.
     */
    fun setData(instanceIds: ArrayList<Int>) {
        instances.clear()
        for (id in instanceIds) {
            instances.addAll(
                AppData.sharedInstance()
                    .selectedInstances
                    .filter { !it.archived && it.id == id })
        }

        // The whole list is replaced, so every row is redrawn rather than updated item by item.
        notifyDataSetChanged()
    }

    fun getItem(position: Int): Instance = instances[position]

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        internal var tagGroup = itemView.findViewById<TagView>(R.id.tag_group)
        internal var dealTextView = itemView.findViewById<TextView>(R.id.deal)
        internal var timeTextView = itemView.findViewById<TextView>(R.id.time)
        internal var editButton = itemView.findViewById<IconicsImageButton>(R.id.edit)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_workflow, parent, false)
        return ViewHolder(view)
    }

    /**
     * The id is just the position, so it is not stable across calls to setData.
     */
    override fun getItemId(position: Int): Long = position.toLong()

    override fun getItemCount(): Int = instances.size


    override fun onBindViewHolder(holder: WorkflowAdapter.ViewHolder, position: Int) {
        val item = getItem(position)
        // Set content for the deal textView

        var dealText = "Deal value $${item.deal_value}"
        // A null or empty name takes the second branch, giving for example "Deal value $500, not
        // assigned yet".
        dealText +=
            if (item.assigned_to_name != null && item.assigned_to_name.isNotEmpty()) ", Assigned to ${item.assigned_to_name}"
            else ", not assigned yet"

        holder.dealTextView.text = dealText

        // Set content for the time textView

        holder.timeTextView.text = "Added ${Helper.updateTimeGMT(item.created_at)}"

        // Set content for the tagGroup

        // create a list of tags
        val tags = mutableListOf<Tag>()
        // One tag per row, labelled with the workflow name and stage name, with its state shown.
        val workflowTag = Tag(item.workflow_name, item.stage_name)
        workflowTag.isShowState = true
        tags.add(workflowTag)

        holder.tagGroup.addTags(tags)

        // set onEditClickListener
        holder.editButton.setOnClickListener({
            // The position is read when the click happens, not when the row was bound, so it
            // follows later moves of the row.
            onEdit(holder.adapterPosition)
        })
    }


    /**
     * The first entry in selectedInstances with the same id wins. If none matches,
     * selectedInstance keeps its old value, but editWorkflow is still called.
     */
    private fun onEdit(position: Int) {
        val thisInstance = instances[position]
        for (i in AppData.sharedInstance().selectedInstances.indices) {
            if (AppData.sharedInstance().selectedInstances[i].id == thisInstance.id) {
                AppData.sharedInstance().selectedInstance = i
                break
            }
        }
        context.editWorkflow()
    }
}
