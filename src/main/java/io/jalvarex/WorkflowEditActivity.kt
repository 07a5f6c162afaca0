/*
 * Lets the user change one workflow instance's stage, deal value and assigned user, then sends the
 * changes to the server. onCreate runs setupUI, which reads the selected instance from the shared
 * AppData and gathers and sorts that workflow's stages. It then runs filterWorkersPerWorkflow,
 * which needs the instance that setupUI set, and initialize, which fills both lists and preselects
 * the instance's current values. The choices are held in selectedStage and assignedUser. onSave
 * turns them into a JSON body, sends it, and on success writes the returned instance back into the
 * shared list and closes the screen.
 */
package io.jalvarex

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.google.gson.JsonObject

import io.jalvarex.adapter.AssignUserAdapter
import io.jalvarex.adapter.StageAdapter
import io.jalvarex.server.ServerAPI
import io.jalvarex.utility.AppData
import io.jalvarex.utility.Helper
import io.jalvarex.utility.rest.ErrorUtils
import io.jalvarex.utility.rest.ServiceGenerator

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class WorkflowEditActivity : AppCompatActivity() {

    private var mProgressView: RelativeLayout? = null
    private var mAnimateView: ImageView? = null
    /**
     * True while the update request is pending; Helper.showProgressView takes it to show or hide
     * the progress overlay.
     */
    private var mAuthTask = false

    private var instance: AppData.Instance? = null
    private var assignUserAdapter: AssignUserAdapter? = null
    private var stageAdapter: StageAdapter? = null
    private val stages = ArrayList<AppData.Stage>()
    /**
     * Index into the sorted stages list, not a stage id; it starts at 0, so the lowest-sequence
     * stage is sent unless setSelectedStage changes it.
     */
    private var selectedStage: Int = 0
    private var currentWorkflow: AppData.Workflow? = null
    private val usersPerWorkflow = ArrayList<AppData.User>()
    private var assignedUserCallback: AssignUserAdapter.AssignedUserCallback? = null
    /**
     * Position of the edited instance in AppData's selectedInstances, kept so the server's reply
     * can replace that same entry.
     */
    private var instanceIndex: Int = 0
    private var assignedUser: AppData.User? = null
    private var dealValueView: EditText? = null
    private var leadNameView: TextView? = null
    private var listStage: ListView? = null
    private var listUsers: ListView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_workflow_edit)
        // The adapter reports the chosen user through this callback, and onSave sends that user's
        // id.
        assignedUserCallback = object : AssignUserAdapter.AssignedUserCallback {
            override fun assignedUser(user: AppData.User) {
                assignedUser = user
            }
        }
        setupUI()
        // Order matters: this call reads instance set by setupUI, and initialize needs both stages
        // and usersPerWorkflow already filled.
        filterWorkersPerWorkflow()
        initialize()
    }

    private fun initialize() {
        if (instance != null) {

            val assignedToId = instance!!.assigned_to_id
            // An id of 0 or less counts as unassigned; assignedUser stays null unless the id
            // matches one of the filtered users.
            if (assignedToId > 0) {
                for (user in usersPerWorkflow) {
                    if (user.id == instance!!.assigned_to_id) {
                        assignedUser = user
                        break
                    }
                }
            }

            val dealValue = instance!!.deal_value
            // A deal value of 0 or less leaves the field empty rather than showing 0.
            if (dealValue > 0) {
                dealValueView!!.setText(dealValue.toString())
            }

            stageAdapter = StageAdapter(this, stages)
            listStage!!.adapter = stageAdapter
            listStage!!.divider = null

            val metrics = resources.displayMetrics
            Helper.setListViewHeightBasedOnChildren(listStage!!, metrics)

            assignUserAdapter = AssignUserAdapter(this, usersPerWorkflow, assignedUserCallback)
            listUsers!!.adapter = assignUserAdapter

            // The first user is highlighted by default; the loop below overrides this with the
            // assigned user's position, e.g. index 2 if that user is third.
            if (usersPerWorkflow.size > 0) {
                assignUserAdapter!!.setSelectedItem(0)
            }

            if (usersPerWorkflow.contains(assignedUser)) {
                for (index in usersPerWorkflow.indices) {
                    if (usersPerWorkflow[index] == assignedUser) {
                        assignUserAdapter!!.setSelectedItem(index)
                    }
                }
            }

            listUsers!!.divider = null
            Helper.setListViewHeightBasedOnChildren(listUsers!!, metrics)

            // Maps the instance's stage_id to its position in the sorted list, e.g. sequences
            // [1,2,3] with the id of the third gives index 2; with no match selectedStage keeps 0.
            for (i in stages.indices) {

                if (stages[i].id == instance!!.stage_id) {
                    this.setSelectedStage(i)
                    stageAdapter!!.setSelectedItem(i)
                    break
                }
            }
        }
        // The lead name is filled even when instance is null.
        val lead = Helper.getCurrentLead()
        lead?.let {
            leadNameView!!.text = it.name
        }
    }

    private fun setupUI() {
        mProgressView = findViewById(R.id.progress_view)
        mAnimateView = findViewById(R.id.animateView)
        listStage = findViewById(R.id.list_stage)
        listUsers = findViewById(R.id.list_user)
        dealValueView = findViewById(R.id.deal)
        leadNameView = findViewById(R.id.lead_name)

        // Expects selectedInstance to be a valid index into selectedInstances.
        instanceIndex = AppData.sharedInstance().selectedInstance
        instance = AppData.sharedInstance().selectedInstances[instanceIndex]
        val workflowId = instance!!.workflow_id

        for (stage in AppData.sharedInstance().stages) {
            if (stage.workflow_id == workflowId) {
                stages.add(stage)
            }
        }

        // Ascending by sequence, e.g. sequences 3,1,2 become 1,2,3.
        stages.sortWith(Comparator { o1, o2 -> o1.sequence - o2.sequence })
        // Takes the first workflow with a matching id; stays null if none matches.
        for (workflow in AppData.sharedInstance().workflows) {
            if (workflow.id == workflowId) {
                currentWorkflow = workflow
                break
            }
        }
    }

    fun setSelectedStage(selectedStage: Int) {
        this.selectedStage = selectedStage
    }

    private fun filterWorkersPerWorkflow() {
        // Cleared first so repeated calls do not add users twice; users keep AppData's order, and
        // banned users are left out even when their id is accessible.
        usersPerWorkflow.clear()
        val workflow_id = instance!!.workflow_id
        for (workflow in AppData.sharedInstance().workflows.filter { it -> it.id == workflow_id }) {
            for (user in AppData.sharedInstance().users) {
                if ((workflow.accessible_ids.contains(user.id)) && !user.banned) {
                    usersPerWorkflow.add(user)
                }
            }
        }
    }

    /**
     * The view is ignored, so onSave can pass null.
     */
    fun onBack(view: View?) {
        Helper.hideSoftKeyboard(this)
        finish()
    }

    fun onSave(view: View) {

        Helper.hideSoftKeyboard(this)
        if (selectedStage == -1) {
            Toast.makeText(this, "Please select stage", Toast.LENGTH_LONG).show()
            return
        }

        // selectedStage indexes the sorted list built in setupUI.
        val stage = stages[selectedStage]

        var dealValue = 0.0f

        // Non-empty text is parsed as a float. Text that is not a number, such as ".", sends 0.
        if (dealValueView!!.text.toString().length != 0) {
            dealValue = dealValueView!!.text.toString().toFloatOrNull() ?: 0f
        }

        mAuthTask = true
        Helper.showProgressView(applicationContext, mProgressView, mAnimateView, mAuthTask)

        // Every request carries the stored access token as a Bearer Authorization header and uses
        // JSON in both directions.
        val accessToken = "Bearer " + AppData.sharedInstance().userData.access_token
        val headerMap = HashMap<String, String>()
        headerMap["Accept"] = "application/json"
        headerMap["Content-Type"] = "application/json"
        headerMap["Authorization"] = accessToken
        val jsonParams = JsonObject()
        val params = JsonObject()
        jsonParams.addProperty("stage_id", stage.id)
        jsonParams.addProperty("deal_value", dealValue)
        jsonParams.addProperty("workflow_id", stage.workflow_id)

        // assigned_to_id is omitted from the body when no user is chosen.
        if (assignedUser != null) {
            jsonParams.addProperty("assigned_to_id", assignedUser!!.id)
        }
        // The body has the shape {"instance": {"stage_id", "deal_value", "workflow_id",
        // "assigned_to_id"}}.
        params.add("instance", jsonParams)

        val api = ServiceGenerator.createService(ServerAPI::class.java)
        // The request runs asynchronously; Retrofit on Android delivers these callbacks on the
        // main thread, so the views and Toasts can be touched directly.
        api.instanceUpdate(instance!!.id, headerMap, params).enqueue(object : Callback<AppData> {
            override fun onResponse(call: Call<AppData>, response: Response<AppData>) {
                // The progress overlay is hidden before either result is handled.
                mAuthTask = false
                Helper.showProgressView(applicationContext, mProgressView, mAnimateView, mAuthTask)
                if (response.isSuccessful) {
                    val appData = response.body()

                    if (appData != null) {
                        if (appData.instance != null) {
                            // Replaces the shared entry so later readers of selectedInstances see
                            // the server's version; the screen closes only when the body holds an
                            // instance.
                            AppData.sharedInstance().selectedInstances[instanceIndex] = appData.instance!!
                            onBack(null)
                        }
                    } else {

                        Toast.makeText(this@WorkflowEditActivity,
                                "on failure : ", Toast.LENGTH_LONG).show()
                    }
                } else {
                    // For a non-2xx status, ErrorUtils parses the error body and its errors text
                    // is shown.
                    val error = ErrorUtils.parseError(response)
                    Toast.makeText(this@WorkflowEditActivity,
                            error.errors, Toast.LENGTH_LONG).show()
                }
            }

            // Runs when no response arrives or it cannot be converted; the screen stays open for
            // another try.
            override fun onFailure(call: Call<AppData>, t: Throwable) {
                mAuthTask = false
                Helper.showProgressView(applicationContext, mProgressView, mAnimateView, mAuthTask)
                Toast.makeText(this@WorkflowEditActivity,
                        "on failure : " + t.toString(), Toast.LENGTH_LONG).show()
            }
        })
    }

    fun onLoading(view: View) {
    }
}
