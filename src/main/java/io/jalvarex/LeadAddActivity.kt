/*
 * Collects a new lead's name, email, company and phone, checks that name and phone are filled,
 * then saves the lead through NetworkManager. If a workflow was picked in
 * LeadAddWorkflowAddActivity, its ids come back through onActivityResult and a second request
 * attaches the saved lead to that workflow, with the assignee and the deal amount. The AppData
 * fields ending in _ALTW are cleared in onCreate and read on every onStart to show the chosen
 * workflow name and deal. On success the screen returns RESULT_OK and flags LeadsActivity for
 * refresh.
 */
package io.jalvarex

import android.content.Intent
import android.os.Bundle
import android.support.design.widget.TextInputLayout
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.Toast

import io.jalvarex.screnns.leads.LeadsActivity
import io.jalvarex.server.NetworkManager
import io.jalvarex.utility.AppData
import io.jalvarex.utility.Helper

import timber.log.Timber

class LeadAddActivity : AppCompatActivity() {

    private lateinit var nameTextInput: TextInputLayout
    private lateinit var emailTextInput: TextInputLayout
    private lateinit var phoneTextInput: TextInputLayout

    private lateinit var emailView: EditText
    private lateinit var companyView: EditText
    private lateinit var nameView: EditText
    private lateinit var phoneView: EditText
    private lateinit var workflowView: EditText
    private lateinit var dealView: EditText

    private lateinit var mProgressView: RelativeLayout
    private lateinit var mAnimateView: ImageView
    /**
     * True while a request is in flight, and passed to Helper.showProgressView on each change.
     */
    private var mAuthTask: Boolean = false

    /**
     * Both stay -1 until the picker returns; onSave only attaches a workflow when workflowId > 0,
     * so 0 is also treated as none.
     */
    private var workflowId: Int = -1
    private var assignToId: Int = -1

    /**
     * Set only in the saveLead callback, before addWorkflow reads its id; any earlier read throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var addedLead: AppData.Lead

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_lead_add)

        setupUI()

        initialize()
    }

    override fun onStart() {
        super.onStart()
        updatePage()
    }

    /**
     * Runs in onCreate, before the first onStart, so values left in AppData by an earlier visit
     * are not shown.
     */
    private fun initialize() {
        AppData.sharedInstance().selectedWorkflow_ALTW = null
        AppData.sharedInstance().assignedId_ALTW = 0
        AppData.sharedInstance().updatedDeal_ALTW = 0f
    }

    /**
     * Because this runs in onStart, the fields refresh after returning from the picker. The deal
     * is shown with Float.toString, so 0f appears as "0.0".
     */
    private fun updatePage() {
        if (AppData.sharedInstance().selectedWorkflow_ALTW != null) {
            workflowView.setText(AppData.sharedInstance().selectedWorkflow_ALTW!!.name)
            dealView.setText(AppData.sharedInstance().updatedDeal_ALTW.toString())
        }
    }

    private fun setupUI() {
        mProgressView = findViewById(R.id.progress_view)
        mAnimateView = findViewById(R.id.animateView)

        nameTextInput = findViewById(R.id.name_layout)
        emailTextInput = findViewById(R.id.email_layout)
        phoneTextInput = findViewById(R.id.phone_layout)

        emailView = findViewById(R.id.email)
        companyView = findViewById(R.id.company)
        nameView = findViewById(R.id.name)
        phoneView = findViewById(R.id.phone)
        workflowView = findViewById(R.id.workflow_name)
        dealView = findViewById(R.id.deal)

        workflowView.setOnClickListener { v -> onAddToWorkflow(v) }
    }

    /**
     * Errors are cleared first. Phone is checked only when name passed, so at most one error shows
     * at a time. Email and company are never checked.
     */
    private fun checkFields(): Boolean {
        nameTextInput.isErrorEnabled = false
        phoneTextInput.isErrorEnabled = false

        var cancel = false
        var focusView: View? = null

        //name
        if (nameView.text.toString().isEmpty()) {
            nameTextInput.error = getString(R.string.error_field_required)
            focusView = nameView
            cancel = true
        }

        //phone
        if (!cancel) {
            if (phoneView.text.toString().isEmpty()) {
                phoneTextInput.error = getString(R.string.error_field_required)
                focusView = phoneView
                cancel = true
            }
        }

        // Moves the cursor to the single empty field that was found.
        if (cancel && focusView != null && focusView.isFocusable()) {
            focusView.requestFocus()
        }

        return !cancel
    }

    /**
     * Only called after saveLead succeeds. The deal text falls back to 0f when it does not parse,
     * for example "" or "12,5". On failure a toast shows and the screen stays open, although the
     * lead itself is already saved.
     */
    private fun addWorkflow(workflowId: Int) {
        Helper.hideSoftKeyboard(this)

        mAuthTask = true
        Helper.showProgressView(applicationContext, mProgressView, mAnimateView, mAuthTask)
        NetworkManager.saveInstance(addedLead.id, workflowId, assignToId, { instance, error ->
            mAuthTask = false
            Helper.showProgressView(applicationContext, mProgressView, mAnimateView, mAuthTask)

            if (instance != null) {
                AppData.sharedInstance().instances.add(instance)
                finishWithSave()
            } else {
                Toast.makeText(this, error?.toString(), Toast.LENGTH_LONG).show()
            }
        }, dealView.text.toString().toFloatOrNull() ?: 0f)
    }

    /**
     * Leaves with RESULT_CANCELED and an empty Intent.
     */
    fun onBack(view: View) {
        Helper.hideSoftKeyboard(this)

        setResult(RESULT_CANCELED, Intent())
        finish()
    }

    /**
     * The flag makes LeadsActivity reload its page.
     */
    private fun finishWithSave() {
        setResult(RESULT_OK, Intent())
        LeadsActivity.needUpdatePage = true
        finish()
    }

    fun onSave(view: View) {
        Timber.tag("onSave").d("init")
        Helper.hideSoftKeyboard(this)

        if (!checkFields()) {
            return
        }

        val email = emailView.text.toString()
        val company = companyView.text.toString()
        val name = nameView.text.toString()
        val phone = phoneView.text.toString()

        mAuthTask = true
        Helper.showProgressView(applicationContext, mProgressView, mAnimateView, mAuthTask)
        Timber.tag("onSave").d("saveLead")
        // The lead request always runs first; the workflow request, if any, is chained inside its
        // callback.
        NetworkManager.saveLead(email, company, name, phone, { lead, error ->
            Timber.tag("onSave").d("saveLead result $lead")
            mAuthTask = false
            Helper.showProgressView(applicationContext, mProgressView, mAnimateView, mAuthTask)

            if (lead != null) {
                addedLead = lead

                if (workflowId > 0) {
                    addWorkflow(workflowId)
                } else {
                    finishWithSave()
                }
            } else {
                Toast.makeText(this, error.toString(), Toast.LENGTH_LONG).show()
            }
        })
    }

    fun onAddToWorkflow(view: View) {
        val intent = Intent(this, LeadAddWorkflowAddActivity::class.java)
        startActivityForResult(intent, CODE)
    }

    fun onLoading(view: View) {

    }

    /**
     * Ids are stored only for request CODE with RESULT_OK and non-null data; a missing extra gives
     * -1. A cancelled picker keeps the previous ids.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == CODE) {
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    workflowId = data.getIntExtra(LeadAddWorkflowAddActivity.EXTRA_WORKFLOW_ID, -1)
                    assignToId = data.getIntExtra(LeadAddWorkflowAddActivity.EXTRA_ASSIGNED_TO_ID, -1)
                }
            }
        }
    }

    companion object {

        /**
         * Request code matched in onActivityResult to recognise the picker's reply.
         */
        private var CODE = 102
    }
}
