/*
 * Feeds a RecyclerView of leads from two lists: originList is the base for search and reset, and
 * leadsArrayList is the list shown, which searches replace and sorts reorder in place. Each bound
 * row shows the lead's name, company, time and favorite state. It also shows tags for the lead's
 * workflow instances that match the AppData singleton's selectedInstances, plus a trailing Add
 * tag. Row, favorite and Add-tag taps are passed to the hosting LeadsActivity, so the context must
 * be one or the cast throws. Touches record the row position for getTouchPosition, and archive
 * removes a row and flags its lead.
 */
package io.jalvarex.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import io.jalvarex.R
import io.jalvarex.screnns.leads.LeadsActivity
import io.jalvarex.screnns.leads.NotificatoinTouchHelper
import io.jalvarex.tagview.Tag
import io.jalvarex.tagview.TagView
import io.jalvarex.utility.AppData
import io.jalvarex.utility.AppData.Lead
import io.jalvarex.utility.Helper
import io.jalvarex.utility.setVisibility
import timber.log.Timber

class LeadAdapter(private val context:Context, leads:List<Lead>):RecyclerView.Adapter<LeadAdapter.ViewHolder>() {


    inner class ViewHolder(var root: View):RecyclerView.ViewHolder(root), NotificatoinTouchHelper.ViewHolderSwipeable{
        override fun canSwipe(): Boolean {
           return true
        }

        /**
         * Each view is looked up once per holder and reused for every lead later bound to it.
         */
        var nameTextView = root.findViewById<View>(R.id.name) as TextView
        var companyTextView = root.findViewById<View>(R.id.company) as TextView
        var timeTextView = root.findViewById<View>(R.id.time) as TextView
        var favoriteButton = root.findViewById<View>(R.id.button_favorite) as ImageButton

        init {
            favoriteButton.setOnClickListener(object: View.OnClickListener {
                override fun onClick(view: View?) {
                    // adapterPosition is the row's place in the list shown now, which may be
                    // filtered or sorted, and NO_POSITION while the row is being removed.
                    if (adapterPosition != RecyclerView.NO_POSITION) onImportant(adapterPosition)
                }
            })
        }

        /**
         * Property initializers and init blocks run in declaration order, so tagGroup is assigned
         * after the init block above, and that block must not read it.
         */
        var tagGroup = root.findViewById<View>(R.id.tag_group) as TagView
    }

    /**
     * Both fields then refer to the same list object, so an in-place sort of the shown list also
     * reorders originList until a search swaps in a new list.
     */
    fun setData(leads: MutableList<Lead>?) {
        this.leadsArrayList = leads
        this.originList = leads
        notifyDataSetChanged()
    }

    public fun getItem(position: Int):Lead {
        return leadsArrayList!!.get(position)
    }

    /**
     * toMutableList gives each field its own list over the same Lead objects, so sorting one list
     * leaves the other's order alone, but changing a lead, as archive does, shows in both.
     */
    private var leadsArrayList: MutableList<Lead>? = leads.toMutableList()
    private var originList: MutableList<Lead>? = leads.toMutableList()

    fun updateData() {
        // Builds a new list without archived leads and does not notify observers; originList keeps
        // them, so resetSearch can show them again.
        leadsArrayList = leadsArrayList?.filter { element -> !element.archived }?.toMutableList()
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_lead, parent, false)

        val holder = ViewHolder(view)

        // Storing the holder as the view's tag lets code that has only the row View reach its
        // holder.
        view.tag = holder
        return holder
    }

    /**
     * Last adapter position touched, written by the touch listener in onBindViewHolder and read by
     * getTouchPosition; it starts at 0 before any touch.
     */
    private var touchPosition = 0
    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {

        // Returning false leaves the event unconsumed, so the click listener below and any swipe
        // handling still get it; the listener only records which row was pressed.
        viewHolder.root.setOnTouchListener(object: View.OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                touchPosition = viewHolder.adapterPosition
                Timber.d("get touch point id: "+ touchPosition)
                return false
            }
        })

        viewHolder.root.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View?) {
                leadsArrayList?.let {
                    // The lead is looked up by adapterPosition at click time, not by the bound
                    // position, so the lookup follows later moves, and getOrNull gives null for
                    // NO_POSITION (-1), which skips the click.
                    val itemData = it.getOrNull(viewHolder.adapterPosition)

                    itemData?.let {
                        // falls back to the first selected lead when no id matches
                        val index = AppData.sharedInstance().selectedLeads.indexOfFirst { element -> element.id == it.id }.coerceAtLeast(0)
                        AppData.sharedInstance().selectedLeadIndex = index
                        (context as LeadsActivity).onLeadDetail()
                    }
                }
            }
        })

        val itemData = leadsArrayList!![position]

        viewHolder.nameTextView.text = itemData.name
        viewHolder.companyTextView.text = itemData.company

        // false is passed when company is null or empty, so a lead without a company hides that
        // line.
        viewHolder.companyTextView.setVisibility(!itemData.company.isNullOrEmpty())

        viewHolder.timeTextView.text = Helper.updateTimeGMT(itemData.created_at)

        if (itemData.favorited) {
            viewHolder.favoriteButton.setImageResource(R.drawable.ic_favorites_active)

        } else {
            viewHolder.favoriteButton.setImageResource(R.drawable.ic_favorites)
        }


        // create tag
        val tagList = ArrayList<Tag?>()

        if (AppData.sharedInstance().selectedInstances != null) {

            // For each instance id, the first non-archived selected instance with that id gives
            // one tag and the loop breaks, so a lead with ids [5, 7] that both match gets two
            // tags, in id order.
            itemData.instance_ids.forEach { instance_id ->

                for (element in AppData.sharedInstance().selectedInstances) {
                    if (!element.archived && instance_id != null && element.id == instance_id) {
                        val tag = Tag(element.workflow_name, element.stage_name)
                        tag.isShowState = true
                        tagList.add(tag)
                        break
                    }
                }

            }

        }


        // The Add tag is always appended last, so even a lead with no matching instances shows one
        // tag.
        val tag = Tag("Add" ,"", true)
        tag.tagTextColor = this.context.resources.getColor(R.color.main_red)
        tagList.add(tag)


        // Rows are recycled, so the previous lead's tags are cleared before this lead's are added.
        viewHolder.tagGroup.removeAllViews()
        Timber.d("tags "+ tagList + " for " + itemData.name + " and position = " + position)
        viewHolder.tagGroup.addTags(tagList)
        viewHolder.tagGroup.setOnTagClickListener(object : TagView.OnTagClickListener {
            override fun onTagClick(tag: Tag?, position: Int) {
                // Unlike the row click, this uses the itemData captured at bind time rather than a
                // fresh lookup by adapterPosition.
                if (tag!!.isAddTag) {
                    // Like the row click, this maps the row's lead to its index in selectedLeads.
                    AppData.sharedInstance().selectedLeadIndex = AppData.sharedInstance().selectedLeads.indexOfFirst { element -> element.id == itemData.id }.coerceAtLeast(0)
                    (context as LeadsActivity).onAddWorkflowOpen()
                }
            }
        })


    }

    /**
     * index is the position in the shown list, which after a search or sort may differ from the
     * lead's place in originList.
     */
    fun onImportant(index: Int) {
        (context as LeadsActivity).updateImportant(index)
    }

    override fun getItemId(position: Int): Long {
        // Every item reports the same id, 0.
        return 0
    }

    override fun getItemCount(): Int {
        return leadsArrayList?.size ?: 0
    }


    /**
     * Fields and key are lowercased, so the match ignores case. An empty key, or an empty origin
     * list, leaves the shown list as it is.
     */
    fun searchByKey(key: String) {
        // The shadowing val lowercases the key once; an all-uppercase key such as "ANN" becomes
        // "ann" and so still matches a lead named "Joanne".
        val key = key.toLowerCase()
        originList?.let {
            if (it.isNotEmpty()) {
                if (key == "") {
                    return
                }
                val filterRes = ArrayList<Lead>()
                // Each lead is added at most once: a name or email match adds it and skips to the
                // next lead, a phone match adds it and sets isAdded, and only when none of these
                // match are workflow and stage names checked.
                it.forEach { lead ->
                    var isAdded = false

                    lead.name?.let {
                        if (it.toLowerCase().contains(key)) {
                            filterRes.add(lead)
                            isAdded = true
                            return@forEach
                        }
                    }

                    lead.email?.let {
                        if (it.toLowerCase().contains(key)) {
                            filterRes.add(lead)
                            isAdded = true
                            return@forEach
                        }

                    }

                    lead.phone?.let {
                        if (it.toLowerCase().contains(key)) {
                            filterRes.add(lead)
                            isAdded = true
                        }
                    }

                    if (!isAdded) {

                        // check workflows and states
                        searchByWorkflowsAndStates(key, filterRes, lead)

                    }
                }

                // Only the shown list changes; originList keeps the full set for the next search
                // or resetSearch.
                leadsArrayList = filterRes
                notifyDataSetChanged()
            }
        }
    }

    /**
     * Every selected instance is checked against every instance id of the lead, archived instances
     * included, unlike the tags drawn in onBindViewHolder. The first matching workflow or stage
     * name adds the lead and returns from the whole function. A matching id whose names don't
     * match continues with the next id.
     */
    private fun searchByWorkflowsAndStates(key: String, filterRes: MutableList<Lead>, lead: Lead) {
        AppData.sharedInstance().selectedInstances?.forEach {

            lead.instance_ids.forEach instance@{ instance_id ->

                    if (instance_id != null && it.id == instance_id) {
                        var workflowSearched = it.workflow_name?.let {
                            (it.toLowerCase().contains(key))
                        } ?: false

                        var stageSearched = it.stage_name?.let {
                            (it.toLowerCase().contains(key))
                        } ?: false

                        if (workflowSearched || stageSearched) {
                            filterRes.add(lead)
                            return
                        }

                        return@instance
                    }
            }
        }
    }

    fun resetSearch() {
        originList?.let {
            if (it.isNotEmpty()) {
                // The shown list becomes the originList object itself, not a copy, so later sorts
                // reorder originList as well.
                leadsArrayList = originList!!
                notifyDataSetChanged()
            }
        }
    }

    fun sortDateAdded() {
        leadsArrayList?.let {
            if (it.isNotEmpty()) {
                // Leads that both have created_at sort newest first: times 2000 and 1000 give -1,
                // so the 2000 lead comes first. A lead without created_at sorts before one with it,
                // and two leads without it compare equal.
                leadsArrayList?.sortWith(Comparator { lead1, lead2 ->

                    if (lead1 != null && lead2 != null) {
                        if (!lead1.created_at.isNullOrEmpty() && !lead2.created_at.isNullOrEmpty()) {

                            val lead1Time = getLeadCreatedTimeInMillis(lead1)
                            val lead2Time = getLeadCreatedTimeInMillis(lead2)

                            if (lead2Time < lead1Time) {
                                return@Comparator -1
                            } else if (lead2Time == lead1Time) {
                                return@Comparator 0
                            } else {
                                return@Comparator 1
                            }

                        }
                    }

                    if (lead2 != null && !lead2.created_at.isNullOrEmpty()  &&
                            (lead1 == null || lead1 != null && lead1.created_at.isNullOrEmpty())) {
                        return@Comparator -1
                    } else if (lead1 != null && !lead1.created_at.isNullOrEmpty()) {
                        return@Comparator 1
                    } else {
                        return@Comparator 0
                    }

                })

                notifyDataSetChanged()
            }
        }
    }

    /**
     * Falls back to updated_at, then to 0 when neither time is set; sortDateAdded calls it only
     * for leads whose created_at is set.
     */
    private fun getLeadCreatedTimeInMillis(lead: Lead): Long {
        if (!lead.created_at.isNullOrEmpty()) {
            return Helper.convertServerTimeToMillisWithGMT(lead.created_at)
        } else if (!lead.updated_at.isNullOrEmpty())  {
            return Helper.convertServerTimeToMillisWithGMT(lead.updated_at)
        }
        return 0
    }

    /**
     * Mirror of getLeadCreatedTimeInMillis, preferring updated_at and falling back to created_at,
     * then to 0.
     */
    private fun getLeadUpdateTimeInMillis(lead: Lead): Long {
        if (!lead.updated_at.isNullOrEmpty())  {
            return Helper.convertServerTimeToMillisWithGMT(lead.updated_at)
        } else if (!lead.created_at.isNullOrEmpty()) {
            return Helper.convertServerTimeToMillisWithGMT(lead.created_at)
        }
        return 0
    }

    fun sortAlphabetical() {
        leadsArrayList?.let {
            if (it.isNotEmpty()) {
                // sortWith reorders the shown list in place, so after resetSearch or setData the
                // same order appears in originList.
                leadsArrayList?.sortWith(Comparator { lead1, lead2 ->
                    if (lead1 != null && lead2 != null) {
                        if (!lead1.name.isNullOrEmpty() && !lead2.name.isNullOrEmpty()) {
                            // Names are compared ignoring case, so "bob" and "Bob" compare equal.
                            // An unnamed lead sorts before a named one; two unnamed leads compare
                            // equal.
                            return@Comparator lead1.name!!.compareTo(lead2.name!!, true)
                        }
                    }

                    if (!(lead2 == null || lead2.name.isNullOrEmpty())  &&
                            (lead1 == null || lead1 != null && lead1.name.isNullOrEmpty())) {
                        -1
                    } else if (lead1 != null && !lead1.name.isNullOrEmpty()) {
                        1
                    } else {
                        0
                    }
                })
                notifyDataSetChanged()
            }
        }
    }

    fun sortLastTouched() {
        leadsArrayList?.let {
            if (it.isNotEmpty()) {
                leadsArrayList?.sortWith(Comparator { lead1, lead2 ->

                    if (lead1 != null && lead2 != null) {
                        // As in sortDateAdded but on updated_at: times 500 and 900 give 1, so the
                        // 900 lead comes first, and leads without updated_at sort before those
                        // with it.
                        if (!lead1.updated_at.isNullOrEmpty() && !lead2.updated_at.isNullOrEmpty()) {

                            val lead1Time = getLeadUpdateTimeInMillis(lead1)
                            val lead2Time = getLeadUpdateTimeInMillis(lead2)

                            if (lead2Time < lead1Time) {
                                return@Comparator -1
                            } else if (lead2Time == lead1Time) {
                                return@Comparator 0
                            } else {
                                return@Comparator 1
                            }

                        }
                    }

                    if (lead2 != null && !lead2.updated_at.isNullOrEmpty()  &&
                            (lead1 == null || lead1 != null && lead1.updated_at.isNullOrEmpty())) {
                        return@Comparator -1
                    } else if (lead1 != null && !lead1.updated_at.isNullOrEmpty()) {
                        return@Comparator 1
                    } else {
                        return@Comparator 0
                    }

                })

                notifyDataSetChanged()
            }
        }
    }

    fun archive(position: Int): Lead {
        // Observers are told about the removal before the list changes. position must be valid in
        // the shown list, or removeAt throws. The removed lead is flagged archived in place, so
        // originList, which holds the same object, sees the flag too.
        notifyItemRemoved(position)
        return leadsArrayList!!.removeAt(position).also { it.archived = true }
    }

    /**
     * Returns the last touched adapter position, which can be NO_POSITION if the touch landed
     * while the row was being removed.
     */
    fun getTouchPosition(): Int{
        Timber.d("get touch point id: " + touchPosition)
        return touchPosition
    }
}
