/*
 * Builds the form that creates a touch point for the current lead, or edits an existing one, and
 * submits it through NetworkManager.setTouchPoint. onCreate wires the day and hour counters and
 * the kind and response pickers, then fetches all leads. The lead's workflow instances become
 * radio buttons. A positive touch point id in the intent loads that touch point into the form.
 * Label buttons take their names from the selected workflow in AppData, and at most one label can
 * be toggled on. The fields selectedWorkFlowId, kndOfTouchPosition, responseTouchPointsPosition
 * and selectedLabelId carry the choices to the save action in onOptionsItemSelected.
 */
package io.jalvarex.screnns.touchpoints

import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Toast

import io.jalvarex.R
import io.jalvarex.screnns.BaseActivity
import io.jalvarex.server.NetworkManager
import io.jalvarex.server.models.responses.LeadResponse
import io.jalvarex.utility.AppData
import io.jalvarex.utility.Helper
import io.jalvarex.utility.setVisibility

import kotlinx.android.synthetic.main.activity_add_touch_point.*

import java.util.ArrayList
import java.util.concurrent.TimeUnit

/**
 * Intent extra key for the touch point to edit; a missing extra reads as 0, which means a new
 * touch point is created.
 */
const val EXTRA_SELECTED_TOUCH_POINT_ID = "EXTRA_SELECTED_TOUCH_POINT_ID"

class AddTouchPointActivity : BaseActivity() {
    /**
     * Index into both kndOfTouchList and kndOfTouchToSend, and the row of responseOfKnd to use;
     * for example 4 ("Other") has no row, so responseFfTouchList is null.
     */
    var kndOfTouchPosition : Int = 0
    /**
     * Index into responseFfTouchList; null means no response, and choosing a kind resets it to 0.
     */
    var responseTouchPointsPosition : Int? = null
    private var leadID : Int = 0
    private var selectedWorkFlowId: Int = 0
    private var touchPointID : Int? = null
    /**
     * Index 0..5 into the six label views, in the order used by getCurrentLabelById and
     * initLabels; -1 means no label.
     */
    private var selectedLabelId = -1
    private var selectedWorkFlowName = ""
    private var dayCount = Counter()
    /**
     * Hours start at 1, days at 0; the labels are only rewritten by the listeners once a count
     * changes.
     */
    private var hourCount = Counter(1)
    private var possibleWorkFlows = mutableListOf<AppData.Instance>()
    /**
     * Display names; kndOfTouchToSend holds the values sent at the same indices, so both arrays
     * must keep the same order.
     */
    val kndOfTouchList = arrayOf("Phone Call", "Meeting", "Email", "SMS", "Other")
    private val kndOfTouchToSend = arrayOf("call", "meeting", "email", "sms", "other")
    val responseFfTouchList : Array<String>?
        get() = responseOfKnd.getOrNull(kndOfTouchPosition)

    /**
     * Rows line up with the first four kinds only, so "Other" has no responses.
     */
    private val responseOfKnd = arrayOf(
            arrayOf("No Answer", "Connected", "Voice Message"),
            arrayOf("Met", "No Show"),
            arrayOf("Opened Email", "Replied to email", "No response"),
            arrayOf("No answer", "Could not reach", "Responded"))

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_touch_point)
        // Requires a current lead; the !! throws if there is none.
        leadID = Helper.getCurrentLead()!!.id
        configureDefaultToolbar(resources.getString(R.string.add_a_touch_point))
        setSupportActionBar(toolbar)
        // The progress indicator stays up until the leads request calls back.
        showProgress(true)

        // The lambda parameter shadows the field and holds the new count after each change.
        hourCount.listener = { hourCount ->
            touchHourLabel.setText("$hourCount hours")
        }
        dayCount.listener = { dayCount ->
            touchDayLabel.setText("$dayCount days")
        }
        // Each button moves its counter by one; setDiff keeps the count at 0 or more.
        touchHourMinusBtn.setOnClickListener(getListenerForDeltaBtn(hourCount, -1))
        touchHourPlusBtn.setOnClickListener(getListenerForDeltaBtn(hourCount, 1))

        touchDayMinusBtn.setOnClickListener(getListenerForDeltaBtn(dayCount, -1))
        touchDayPlusBtn.setOnClickListener(getListenerForDeltaBtn(dayCount, 1))

        btnKndOfTouch.setOnClickListener{
            // A new Counter is made for each tap, so its listener only handles the position picked
            // in this dialog.
            var counter = Counter()
            counter.listener = { position ->
                kndOfTouchPosition = position
                kndOfTouchSubTitle.setText(kndOfTouchList[position])
                responseTouchPointsPosition = 0
                if(position == kndOfTouchList.lastIndex){
                    responseTouchSubTitle.setText("no options")
                }else {
                    responseTouchSubTitle.setText(responseFfTouchList?.getOrNull(0)?:"")
                }
            }
            showRadioButtonDialog(this, counter, kndOfTouchList)
        }
        btnResponseTouchPoints.setOnClickListener{
            var counter = Counter()
            counter.listener = {
                position ->
                responseTouchPointsPosition = position
                responseTouchSubTitle.setText(responseFfTouchList?.getOrNull(position) ?: "")
            }
            // No dialog opens when the kind has no responses.
            if(responseFfTouchList?.isNotEmpty() == true) {
                showRadioButtonDialog(this, counter, responseFfTouchList!!)
            }
        }

        // If leads is null, the progress indicator is hidden and no workflows, labels or fields
        // are set up.
        NetworkManager.getAllLeads(true) { leads ->
            showProgress(false)
            if (leads != null) {
                // Fills the field with the lead's instances; the local list below is filtered the
                // same way and is what drives the empty message and the radio buttons.
                updatePossibleWorkFlows(leads)
                var possibleWorkFlows = mutableListOf<AppData.Instance>().apply {
                    leads.instances.forEach {
                        if (it.lead_id == leadID) {
                            add(it)
                        }
                    }
                }
                noWorkflowsTitle.setVisibility(possibleWorkFlows.isEmpty())
                // A true result means the form was filled from an existing touch point, which
                // already builds the radio buttons and labels.
                if (!initTouchPointFieldsIfExist(possibleWorkFlows)) {
                    addRadioButtons(possibleWorkFlows)
                    initLabels()
                }
            }
        }
    }

    private fun updatePossibleWorkFlows(leads: LeadResponse) {
        possibleWorkFlows = ArrayList()
        leads.instances.forEach {
            if (it.lead_id == leadID) {
                possibleWorkFlows.add(it)
            }
        }
    }

    // Fills the form from the touch point passed in the intent, if there is one
    private fun initTouchPointFieldsIfExist(instances: List<AppData.Instance>): Boolean {
        // getIntExtra falls back to 0, so touchPointID is null only when there is no intent.
        touchPointID = intent?.getIntExtra(EXTRA_SELECTED_TOUCH_POINT_ID, 0)
        var res = false
        touchPointID?.let {
            if(it > 0) {
                NetworkManager.getAllTouchPoints(true) {
                    val currentTouchPoint = it?.firstOrNull { it.id == touchPointID}
                    if(currentTouchPoint != null){
                        // Uses the workflow of the stored touch point if the lead still has it;
                        // otherwise selectedWorkFlowId keeps its value.
                        for (instance in possibleWorkFlows) {
                            if (instance.workflow_id == currentTouchPoint.workflow_id) {
                                selectedWorkFlowId = instance.workflow_id
                                selectedWorkFlowName = instance.workflow_name

                                break
                            }
                        }
                        addRadioButtons(instances)
                        // Matches the stored type against the sent values, trimmed and lowercased;
                        // an unknown type gives -1, which also makes responseFfTouchList null. The
                        // !! throws if of_type is null.
                        kndOfTouchPosition = kndOfTouchToSend.map {
                            it.trim().toLowerCase()
                        }.indexOf(currentTouchPoint.of_type!!.trim().toLowerCase())
                        // Shows the stored type as sent, for example "call", not the display name.
                        kndOfTouchSubTitle.setText(currentTouchPoint.of_type)

                        // Exact match against the display strings; no match gives -1, and the save
                        // action then sends a null response.
                        responseTouchPointsPosition =
                                responseFfTouchList?.indexOfFirst { it == currentTouchPoint.response }

                        responseTouchSubTitle.setText(currentTouchPoint.response)

                        initLabels(currentTouchPoint.label)
                        // Only hours are restored, so days fold into hours: 90000 seconds gives 25
                        // hours while days stay 0.
                        hourCount.set(TimeUnit.SECONDS.toHours(currentTouchPoint.remind_after_seconds?.toLong() ?:0).toInt())
                        msgEventDescription.setText(currentTouchPoint.note)

                        res = true
                    }
                }
            }else{
                // For a new touch point the lead's first workflow is the default, which matches
                // the first radio button being checked.
                possibleWorkFlows.firstOrNull()?.let { selectedWorkFlowId = it.workflow_id }
            }
        }
        if (touchPointID == null) {
            possibleWorkFlows.firstOrNull()?.let { selectedWorkFlowId = it.workflow_id }
        }
        return res
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_add_touch_point, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_add -> {
                // The response is sent as its display text.
                var responseOfTouchPoints = if(responseTouchPointsPosition != null)
                    responseFfTouchList?.getOrNull(responseTouchPointsPosition!!) else null
                val userId = AppData.sharedInstance().user.id
                var typeOfTouch = kndOfTouchToSend.getOrNull(kndOfTouchPosition)
                // Both ids must be positive before any validation or request.
                if(leadID > 0 && userId > 0){
                    when {
                        selectedWorkFlowId <= 0 -> {
                            Toast.makeText(this, "please select a workflow", Toast.LENGTH_SHORT).show()
                        }
                        typeOfTouch.isNullOrEmpty() -> {
                            Toast.makeText(this, "type cannot be empty", Toast.LENGTH_SHORT).show()
                        }
                        else -> {
                            val selectedTouchPointId = touchPointID
                            // The reminder is days plus hours in seconds: 2 days and 3 hours give
                            // 172800 + 10800 = 183600. The label is the selected label's
                            // lowercased text, or null.
                            NetworkManager.setTouchPoint(selectedTouchPointId, leadID, selectedWorkFlowId, Helper.getCurrentTime(), getCurrentLabelById(),
                                    typeOfTouch!!, responseOfTouchPoints,
                                    TimeUnit.DAYS.toSeconds(dayCount.getCount().toLong())
                                        .plus(TimeUnit.HOURS.toSeconds(hourCount.getCount().toLong())).toInt(),
                                    msgEventDescription.text.toString(), userId) { succ, res ->
                                if (succ) {
                                    // On success the touch points are fetched again before the
                                    // toast and finishing with result 100; a failure finishes at
                                    // once with 101.
                                    NetworkManager.getAllTouchPoints(false) {
                                        Toast.makeText(this, "updated successfully", Toast.LENGTH_SHORT).show()
                                        setResult(100)
                                        finish()
                                    }
                                } else {
                                    setResult(101)
                                    finish()
                                }
                            }
                        }
                    }
                }else{
                    Toast.makeText(this, "error: please relogin", Toast.LENGTH_SHORT).show()
                }
                // Returns false even after handling the save action.
                return false
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    /**
     * Reads the selected label's current text; the list order must match the buttons in initLabels
     * for selectedLabelId to point at the right view.
     */
    private fun getCurrentLabelById(): String? {
        val texts = listOf(
                calledOnceBtnLabelName,
                calledTwiceBtnLabelName,
                asphaltBtnLabelName,
                greenBtnLabelName,
                purpleBtnLabelName,
                yellowBtnLabelName
        )
        return if (selectedLabelId >= 0) {
            texts[selectedLabelId].text.toString().trim().toLowerCase()
        } else
            null
    }

    /**
     * Reverse of getCurrentLabelById: a trimmed, case-insensitive match against the current label
     * texts, or -1 for null, empty or unknown names.
     */
    private fun getCurrentIDLabelByName(name: String?): Int {
        if(name.isNullOrEmpty()){
            return -1
        }else {
            val texts = listOf(calledOnceBtnLabelName, calledTwiceBtnLabelName, asphaltBtnLabelName, greenBtnLabelName
                    , purpleBtnLabelName, yellowBtnLabelName)
            for (i in 0 until texts.size) {
                val labelName = texts[i]
                if (name?.trim()?.toLowerCase() == labelName.text.toString().trim().toLowerCase()) {
                    return i
                }
            }
        }
        return -1
    }

    /**
     * The returned listener keeps the given counter and delta.
     */
    private fun getListenerForDeltaBtn(counter: Counter, i : Int): View.OnClickListener {
        return View.OnClickListener {
            counter.setDiff(i)
        }
    }

    /**
     * Maps a label button id to its check icon; other ids are ignored.
     */
    private fun setLabelIconVisibility(id: Int, show: Boolean) {
        when (id) {
            calledOnceBtn.id -> {
                calledOnceIcon.setVisibility(show)
            }
            asphaltBtn.id -> {
                asphaltIcon.setVisibility(show)
            }
            purpleBtn.id -> {
                purpleIcon.setVisibility(show)
            }
            calledTwiceBtn.id -> {
                calledTwiceIcon.setVisibility(show)
            }
            greenBtn.id -> {
                greenIcon.setVisibility(show)
            }
            yellowBtn.id -> {
                yellowIcon.setVisibility(show)
            }
        }
    }

    /**
     * The labels are renamed before getCurrentIDLabelByName runs, so a stored label is matched
     * against the selected workflow's names.
     */
    private fun initLabels(selectedLabel: String? = null) {
        var buttons = listOf(calledOnceBtn, calledTwiceBtn, asphaltBtn, greenBtn, purpleBtn, yellowBtn)
        val labelNames = listOf(calledOnceBtnLabelName, calledTwiceBtnLabelName, asphaltBtnLabelName, greenBtnLabelName
                , purpleBtnLabelName, yellowBtnLabelName)
        // If no workflow matches selectedWorkFlowId, or it has no labels list, the label texts
        // stay as they are.
        val currentWorkflow = AppData.sharedInstance().workflows?.firstOrNull { it.id == selectedWorkFlowId }
        for(i in 0 until buttons.size){
            currentWorkflow?.labels?.get(i)?.let{
                labelNames[i].setText(it.name)
            }
            setLabelIconVisibility(buttons[i].id, false)
        }

        // Toggle state kept inside the closure and renewed on each call. A preselected default
        // leaves it null, so the first tap on that button keeps it selected, and a second tap
        // clears it.
        var selectedButtonId: Int? = null
        val listener = { v: View ->
            selectedButtonId = if (selectedButtonId == null || selectedButtonId != v.id) {
                v.id
            } else {
                null
            }
            selectedLabelId = -1
            buttons.forEachIndexed { id, entry ->
                val pressed = selectedButtonId != null && entry.id == selectedButtonId
                if (pressed) {
                    selectedLabelId = id

                }
                setLabelIconVisibility(entry.id, pressed)
            }
            Unit
        }
        for (button in buttons) {
            button.setOnClickListener { listener(it) }
        }
        // With no name the default is -1 and selectedLabelId keeps its earlier value, so a label
        // picked under one workflow stays selected by index after switching workflows.
        val defaultId = getCurrentIDLabelByName(selectedLabel)
        if (defaultId >= 0) {
            selectedLabelId = defaultId
        }
        buttons.forEachIndexed { id, entry ->

            setLabelIconVisibility(entry.id, selectedLabelId == id)
        }
    }

    /**
     * setDiff adds the delta, but the count goes no lower than 0; every change notifies the
     * listener.
     */
    data class Counter(private var count: Int = 0) {
        /**
         * Called after every change, with the new count.
         */
        var listener: ((Int) -> Unit)? = null

        fun getCount(): Int = count

        fun setDiff(i: Int) {
            count = maxOf(count + i, 0)
            listener?.invoke(count)
        }
        /**
         * Unlike setDiff, the value is stored without clamping.
         */
        fun set(it: Int) {
            count = it
            listener?.invoke(count)
        }
    }

    /**
     * Each call builds a new group, one button per workflow of the lead, with the button id equal
     * to its index.
     */
    fun addRadioButtons(instances: List<AppData.Instance>) {
        val radioGroup = RadioGroup(this)
        radioGroup.orientation = RadioGroup.VERTICAL
        // Tint for the radio circles: black when disabled, the app's bluish colour when enabled;
        // it is applied only on Lollipop and later.
        val stateList = ColorStateList(
                arrayOf(
                        intArrayOf(-android.R.attr.state_enabled), //disabled
                        intArrayOf(android.R.attr.state_enabled) //enabled
                ),
                intArrayOf(
                        Color.BLACK //disabled
                        ,

                        ContextCompat.getColor(this, R.color.bluish) //enabled
                )
        )
        for (i in 0 until possibleWorkFlows.size) {
            val rb = RadioButton(this)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                rb.buttonTintList = stateList
            }
            rb.id = i
            // Names come from instances and the selection from possibleWorkFlows, so both lists
            // must hold the same workflows in the same order.
            rb.text = instances[i].workflow_name
            rb.isChecked = possibleWorkFlows[i].workflow_id == selectedWorkFlowId
            // Tapping a workflow selects it and rebuilds the labels from its label names.
            rb.setOnClickListener {
                possibleWorkFlows[i].let {
                    selectedWorkFlowId = it.workflow_id
                    selectedWorkFlowName = it.workflow_name
                    initLabels()
                }
            }
            // The first workflow is also marked checked, which matches the default chosen for a
            // new touch point.
            if (i == 0) {
                rb.isChecked = true
            }
            radioGroup.addView(rb)
        }
        // Clears the container first so that repeated calls replace the old group rather than
        // adding another one.
        addTouchRadioPoints.removeAllViews()
        addTouchRadioPoints.addView(radioGroup)
    }
}
