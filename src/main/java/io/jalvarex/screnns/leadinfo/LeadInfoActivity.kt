/*
 * Hosts the lead detail screens. On creation it places LeadInfoFragment in R.id.container, and its
 * handler methods either swap in DetailInfoFragment or launch other activities. Only the workflow
 * add screen is started for a result, which onActivityResult stores in workflowId and assignToId.
 */
package io.jalvarex.screnns.leadinfo

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import io.jalvarex.InfoAddActivity
import io.jalvarex.LeadAddWorkflowAddActivity
import io.jalvarex.NoteAddActivity
import io.jalvarex.R
import io.jalvarex.TagAddActivity
import io.jalvarex.TaskActivity
import io.jalvarex.WorkflowEditActivity
import io.jalvarex.screnns.BaseActivity
import io.jalvarex.utility.AppData

class LeadInfoActivity : BaseActivity() {

    companion object {
        /**
         * The request code 103 links the launch in onAddWorkflow to the check in onActivityResult,
         * since both read this value.
         */
        private var CODE = 103
    }

    /**
     * Defaults to a no-op so it can be invoked before anything assigns a handler.
     */
    var updatedCallback: (AppData.Instance?) -> Unit = {}

    /**
     * -1 means no result has arrived yet, and it is also the value used when an extra is missing
     * from the returned Intent.
     */
    private var workflowId = -1
    private var assignToId = -1
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_detail_info)
        supportFragmentManager.beginTransaction()
                .add(R.id.container, LeadInfoFragment(), null)
                .commit()
    }

    fun onBack(view: View?) {
        onBackPressed()
    }

    fun onTask(view: View?) {
        startActivity(Intent(this, TaskActivity::class.java))
    }

    fun onProfile(view: View?) {
        // replace together with addToBackStack lets back restore LeadInfoFragment instead of
        // closing the activity.
        supportFragmentManager.beginTransaction()
                .replace(R.id.container, DetailInfoFragment(), null)
                .addToBackStack(null)
                .commit()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Cancelled results, other request codes and null data all leave both ids unchanged.
        if (requestCode == CODE && resultCode == Activity.RESULT_OK && data != null) {
            this.workflowId = data.getIntExtra(LeadAddWorkflowAddActivity.EXTRA_WORKFLOW_ID, -1)
            this.assignToId = data.getIntExtra(LeadAddWorkflowAddActivity.EXTRA_ASSIGNED_TO_ID, -1)
        }
    }

    fun onAddWorkflow(view: View?) {
        startActivityForResult(Intent(this, LeadAddWorkflowAddActivity::class.java), CODE)
    }

    fun onAddNote(view: View?) {
        startActivity(Intent(this, NoteAddActivity::class.java))
    }

    /**
     * Unlike onAddWorkflow, these launches take no View parameter and expect no result back.
     */
    fun editWorkflow() {
        startActivity(Intent(this, WorkflowEditActivity::class.java))
    }

    fun onAddTag() {
        startActivity(Intent(this, TagAddActivity::class.java))
    }

    fun onAddInfo() {
        startActivity(Intent(this, InfoAddActivity::class.java))
    }


}
