/*
 * Lets the user add a workflow to the current lead, with an optional deal value and an assignee,
 * and then either saves a new instance on the server or hands the choice back to the caller.
 * setupUI builds addableWorkflows and passes the same list to the list adapter.
 * setSelectedWorkflow stores an index into that list and rebuilds usersPerWorkflow. The assign-to
 * picker, UniversalList, returns a position that indexes back into usersPerWorkflow. onSave needs
 * a selected workflow, writes the choice into shared AppData fields and finishes with RESULT_OK.
 */
package io.jalvarex

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import io.jalvarex.adapter.WorkflowSelectLeadAddAdapter
import io.jalvarex.screnns.BaseActivity
import io.jalvarex.screnns.UniversalList
import io.jalvarex.server.NetworkManager
import io.jalvarex.utility.AppData
import io.jalvarex.utility.Helper
import io.jalvarex.utility.rest.ServerError

import timber.log.Timber

/**
 * In case condition already matched and pipeline exist,
 * On save, no need to compare again, just add the pipeline
 */

class LeadAddWorkflowAddActivity: BaseActivity() {
    lateinit var listWorkflow: ListView
    lateinit var dealValueView: EditText
    lateinit var mAnimateView: ImageView
    lateinit var mProgressView: RelativeLayout
    lateinit var selectedLead: TextView
    lateinit var workflowSelectAdapter: WorkflowSelectLeadAddAdapter
    /**
     * The assignee shown in selectedLead and sent on save. It is either the first user of the
     * workflow or the one picked in the list, and a null value is sent as -1.
     */
    private var selectedAssignToLead: AppData.User? = null
    /**
     * Request code that ties the picker's result back to onActivityResult.
     */
    private val CODE = 105

    internal var addableWorkflows: List<AppData.Workflow> = arrayListOf()
    /**
     * -1 means no workflow is chosen yet, and onSave stops with a toast while it stays -1.
     */
    internal var selectedWorkflow = -1

    /**
     * Users who can access the selected workflow, in the order of AppData users. The picker shows
     * their names in this order, so its returned position indexes this list.
     */
    internal var usersPerWorkflow: ArrayList<AppData.User> = arrayListOf()
    internal var assignedUser: AppData.User? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_workflow_add)

        setupUI()
    }

    private fun setupUI() {
        // Every one of myWorkflows is offered unless there is a current lead.
        addableWorkflows = AppData.sharedInstance().myWorkflows
        val currentLead = Helper.getCurrentLead()
        if (currentLead != null) {
            val instancesOfCurrentLead: MutableList<AppData.Instance> = arrayListOf()
            var workflowsOfCurrentLead: MutableList<AppData.Workflow> = arrayListOf()
            // Collects the unarchived instances in selectedInstances whose id is one of the lead's
            // instance_ids, skipping null ids.
            for (id in currentLead.instance_ids) {
                for (instance in AppData.sharedInstance().selectedInstances) {
                    if (!instance.archived) {
                        if (id != null) {
                            if (instance.id == id) {
                                instancesOfCurrentLead.add(instance)
                            }
                        }
                    }
                }
            }
            // Only workflows the logged-in user can access count. For example, with myWorkflows 1,
            // 2 and 3, lead instances in workflows 2 and 4, and only 2 accessible, the list offers
            // 1 and 3.
            val accesibleWorkflows = AppData.sharedInstance().workflows.toMutableList().filter { w -> w.accessible_ids.contains(AppData.sharedInstance().user.id) }

            //create list of workflows of instances of leads
            for (instance in instancesOfCurrentLead) {
                for (workflow in accesibleWorkflows) {
                    if (instance.workflow_id == workflow.id) {
                        workflowsOfCurrentLead.add(workflow)
                    }
                }
            }
            //remove all lead workflows from add pipeline list if this workflow already exist
            val workflowIdsOfLead = workflowsOfCurrentLead.map { it.id }
            // Filtering keeps the order of myWorkflows.
            addableWorkflows = addableWorkflows
                    .filter { workflowIdsOfLead.contains(it.id).not() }.toMutableList()

        }


        mProgressView = findViewById<RelativeLayout>(R.id.progress_view)
        mAnimateView = findViewById<ImageView>(R.id.animateView)
        listWorkflow = findViewById(R.id.listview_workflow_select)
        dealValueView = findViewById(R.id.deal)
        selectedLead = findViewById(R.id.tv_selected_lead)
        // The adapter gets this same list, so a row position equals an index into
        // addableWorkflows.
        workflowSelectAdapter = WorkflowSelectLeadAddAdapter(this, addableWorkflows)
        listWorkflow.adapter = workflowSelectAdapter
        listWorkflow.divider = null
        val displayMetrics = this.resources.displayMetrics
        // Called after the adapter is attached, so it is given the list that already holds its
        // items.
        Helper.setListViewHeightBasedOnChildren(listWorkflow, displayMetrics)


        findViewById<TextView>(R.id.assignToLabel).setOnClickListener{
            openUniversavlList()
        }

        selectedLead.setOnClickListener{
            openUniversavlList()
        }
    }

    private fun openUniversavlList(){
        val intent = Intent(this, UniversalList::class.java)
        // Names go out as an array in usersPerWorkflow order.
        intent.putExtra("EXTRA_DATA", getAssignedToNames())
        startActivityForResult(intent, CODE)
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Cancelled results and other request codes leave the assignee unchanged.
        if (requestCode == CODE && resultCode == Activity.RESULT_OK){
            val index = data!!.getIntExtra("EXTRA_POSITION", -1)
            if (index != -1){
                // This is valid only if usersPerWorkflow has not changed since the picker opened.
                selectedAssignToLead = usersPerWorkflow[index]
                selectedLead.text = selectedAssignToLead!!.name
            }
        }
    }

    private fun getAssignedToNames(): Array<String> {
        // A user with a null name throws here.
        return Array(usersPerWorkflow.size){ i ->
            usersPerWorkflow[i].name!!
        }
    }

    fun setSelectedWorkflow(selectedWorkflow: Int) {
        // Set before filtering, because filterWorkersPerWorkflow reads this index.
        this.selectedWorkflow = selectedWorkflow
        filterWorkersPerWorkflow()
        assignedUser = null
    }

    private fun filterWorkersPerWorkflow() {
        usersPerWorkflow.clear()
        // An assignee of the previously selected workflow does not carry over.
        selectedAssignToLead = null
        // The index must lie within addableWorkflows.
        val ids = addableWorkflows[selectedWorkflow].accessible_ids
        for (user in AppData.sharedInstance().users) {
            if (ids.contains(user.id)) {
                usersPerWorkflow.add(user)
            }
        }
        // hasNoUsers is true when no user has access to the selected workflow, so the assign-to
        // label and picker are hidden only in that case.
        val hasNoUsers = usersPerWorkflow.isEmpty()

        val visibility = if (hasNoUsers) View.GONE else View.VISIBLE
        findViewById<TextView>(R.id.assignToLabel).visibility = visibility
        selectedLead.visibility = visibility

        if (hasNoUsers.not()){
            // The first user is preselected, so save sends a real id whenever the workflow has any
            // users.
            selectedAssignToLead = usersPerWorkflow[0]
            selectedLead.text = selectedAssignToLead!!.name
        }
    }

    fun onBack(view: View) {
        Helper.hideSoftKeyboard(this)
        finish()
    }

    fun onSave(view: View) {
        Timber.tag("onSave1").d("init")
        Helper.hideSoftKeyboard(this)
        if (selectedWorkflow == -1) {
            Toast.makeText(this, "Please select workflow", Toast.LENGTH_LONG).show()
            return
        }
        // The workflow, deal value and assigned id are stored in shared AppData so they can be
        // read after this screen closes.
        AppData.sharedInstance().selectedWorkflow_ALTW  = addableWorkflows[selectedWorkflow]
        // An empty field, or text that is no number such as ".", stores 0. For example, "12.5"
        // stores 12.5f.
        var dealValue: Float = if (dealValueView.text.toString().isNullOrEmpty()) {
            0.0.toFloat()
        } else {
            dealValueView.text.toString().toFloatOrNull() ?: 0f
        }
        AppData.sharedInstance().updatedDeal_ALTW = dealValue
        // Reset to 0 first, so a value from an earlier save does not remain when no assignedUser
        // is set.
        AppData.sharedInstance().assignedId_ALTW = 0
        if (assignedUser != null){
            AppData.sharedInstance().assignedId_ALTW = assignedUser!!.id
        }

        val intent = Intent()
        // -1 stands for no assignee.
        val assignedId = selectedAssignToLead?.id ?: -1

        Timber.tag("onSave1").d("1")
        // Guards the index against a list shorter than the selection.
        if (addableWorkflows.size > selectedWorkflow) {
            Timber.tag("onSave1").d("2")
            val id: Int = addableWorkflows[selectedWorkflow].id
            intent.putExtra(EXTRA_WORKFLOW_ID, id)
            // With a current lead and a positive id, the instance is saved here. Otherwise the
            // caller receives the workflow id and assignee id in the result.
            if (Helper.getCurrentLead() != null && id > 0) {
                showProgress(true)
                // The lead id comes from selectedLeads at selectedLeadIndex.
                val lead_id = AppData.sharedInstance().selectedLeads[AppData.sharedInstance().selectedLeadIndex].id
                Timber.tag("onSave1").d("3")
                NetworkManager.saveInstance(lead_id, id, assignedId, { instance: AppData.Instance?, error: ServerError? ->
                    showProgress(false)
                    // A failed or refused save shows the server's error and keeps the screen open.
                    if (instance == null) {
                        Toast.makeText(this, error?.toString(), Toast.LENGTH_LONG).show()
                        return@saveInstance
                    }
                    // The result is set only after a successful save.
                    setResult(Activity.RESULT_OK, intent)
                    Timber.tag("onSave1").d("4")
                    // Updating the cached instances and the lead's instance_ids means setupUI will
                    // leave this workflow out the next time the screen opens.
                    AppData.sharedInstance().selectedInstances.add(instance)
                    AppData.sharedInstance().selectedLeads[AppData.sharedInstance().selectedLeadIndex].instance_ids.add(instance.id)
                    finish()
                }, dealValue)
            } else {
                // Only this branch sends EXTRA_ASSIGNED_TO_ID.
                intent.putExtra(EXTRA_ASSIGNED_TO_ID, assignedId)
                setResult(Activity.RESULT_OK, intent)
                finish()
            }
        }
    }

    fun onLoading(view: View) {}

    companion object {
        /**
         * Intent extra keys for the workflow id and assignee id sent back in the result.
         */
        val EXTRA_WORKFLOW_ID = "EXTRA_WORKFLOW_ID"
        val EXTRA_ASSIGNED_TO_ID = "EXTRA_ASSIGNED_TO_ID"
    }
}
