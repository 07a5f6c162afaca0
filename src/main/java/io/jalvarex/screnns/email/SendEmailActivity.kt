/*
 * Screen for writing and sending an email to the first selected lead. On creation it locks the
 * workflow and template spinners and shows progress, then starts three network loads through
 * Utilities.makeThreeTaskParallel: leads grouped into workflows, email templates and the current
 * user. In result it fills the spinners, puts the user's email into the sender and reply-to
 * fields, unlocks the widgets and applies any stored template body. Choosing a template copies its
 * subject and stores its body; updateTemplate then fills the body's placeholders and writes it as
 * HTML into the message field. The send button posts the four fields with the lead's id and always
 * closes the screen with result code 100.
 */
package io.jalvarex.screnns.email

import android.os.Bundle
import android.support.design.widget.FloatingActionButton
import android.view.View
import android.widget.AdapterView
import android.widget.EditText
import android.widget.Spinner
import android.widget.Toast

import io.jalvarex.R
import io.jalvarex.adapter.sms.SpinnerWithHintAdapter
import io.jalvarex.screnns.BaseActivity
import io.jalvarex.screnns.sms.LeadSelectedActivity
import io.jalvarex.server.NetworkManager
import io.jalvarex.server.models.responses.TemplateModel
import io.jalvarex.utility.AppData
import io.jalvarex.utility.ThreeParallelTask
import io.jalvarex.utility.Utilities
import io.jalvarex.utility.getWorkflowList
import io.jalvarex.utility.setHtml
import io.jalvarex.utility.setVisibility
import io.jalvarex.utility.setWidgetEnabled
import io.jalvarex.views.NDSpinner

class SendEmailActivity : BaseActivity() {
    /**
     * Built from the lead list by getWorkflowList; only its keys are used in this class, as the
     * workflow spinner entries.
     */
    var workflows: Map<String, List<Int>>? = null
    var templates: List<TemplateModel>? = null
    var currentUser: AppData.User? = null
    /**
     * Raw HTML body of the last applied template, kept so updateTemplate can rerun the
     * substitution; while it is null, updateTemplate does nothing.
     */
    private var htmlTemplateMessage: String? = null
    /**
     * Serves only as a flag in the selection listener; the stored position itself is not read
     * again.
     */
    private var templatePosition: Int? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_send_email)
        configureDefaultToolbar(getString(R.string.send_email))
        // Spinners stay disabled until result calls this again with false.
        setProgressEnabled(true)

        findViewById<FloatingActionButton>(R.id.sendEmailBtn).setOnClickListener {
            // With no lead selected there is no one to send to, as for the template's placeholders.
            val lead = LeadSelectedActivity.personsList.firstOrNull()
                ?: return@setOnClickListener Toast.makeText(this, R.string.choose_recipients, Toast.LENGTH_LONG).show()
            // The progress shown here is cleared in the sendEmail callback on both outcomes.
            showProgress(true)
            val subject = findViewById<EditText>(R.id.sendSubjectText).text.toString()
            val message = findViewById<EditText>(R.id.sendMessageText).text.toString()
            val sendFrom = findViewById<EditText>(R.id.sendSendFromText).text.toString()
            val replayTo = findViewById<EditText>(R.id.sendReplyToText).text.toString()
            NetworkManager.sendEmail(
                subject,
                message,
                sendFrom,
                replayTo,
                lead.leadId
            ) { success, error ->
                showProgress(false)
                if (success) {
                    Toast.makeText(this@SendEmailActivity, "send successfully", Toast.LENGTH_LONG).show()
                } else {
                    Toast.makeText(this@SendEmailActivity, error, Toast.LENGTH_LONG).show()
                }
                // Code 100 and finish happen after success and failure alike, so the caller cannot
                // tell the two apart from the result code.
                setResult(100)
                finish()
            }

        }

        // Each task stores its value in the matching field and also forwards it to callback;
        // result gets the forwarded values as parameters, which shadow the fields of the same
        // names.
        Utilities.makeThreeTaskParallel(object :
            ThreeParallelTask<Map<String, List<Int>>?, List<TemplateModel>?, AppData.User?> {
            override fun fristTask(callback: (Map<String, List<Int>>?) -> Unit) {
                NetworkManager.getAllLeads(true) {
                    workflows = it?.getWorkflowList()
                    callback(workflows)
                }
            }

            override fun secondTask(callback: (List<TemplateModel>?) -> Unit) {
                NetworkManager.getAllTemplates {
                    templates = it
                    callback(templates)
                }
            }

            override fun thirdTask(callback: (AppData.User?) -> Unit) {
                NetworkManager.getCurrentUserOldModel {
                    currentUser = it
                    callback(currentUser)
                }
            }

            override fun result(
                workflows: Map<String, List<Int>>?,
                templates: List<TemplateModel>?,
                user: AppData.User?
            ) {
                workflows?.let {
                    initWorkflowView(it)
                }
                templates?.let {
                    initTemplatesView(it)
                }
                // Hidden when the templates load returns null or an empty list.
                findViewById<NDSpinner>(R.id.sendEmailTemplate).setVisibility(!templates.isNullOrEmpty())
                user?.let {
                    findViewById<EditText>(R.id.sendSendFromText).setText(it.email)
                    findViewById<EditText>(R.id.sendReplyToText).setText(it.email)
                }
                setProgressEnabled(false)
                // Has an effect only if a template body is already stored.
                updateTemplate()
            }

        })
    }


    fun initWorkflowView(workflow: Map<String, List<Int>>) {
        val list = workflow.keys.toList()
        val adapter = SpinnerWithHintAdapter(this, list, R.string.selecte_workflow)
        findViewById<Spinner>(R.id.sendEmailWorkflow).adapter = adapter
    }


    fun initTemplatesView(templates: List<TemplateModel>) {
        // Names keep the list order, because the listener indexes templates by spinner position.
        val list = templates.map { it.name }
        val adapter = SpinnerWithHintAdapter(this, list, R.string.selecte_template_optional)
        findViewById<NDSpinner>(R.id.sendEmailTemplate).adapter = adapter
        findViewById<NDSpinner>(R.id.sendEmailTemplate).onItemSelectedListener =
            templateSelectedItemListener
    }


    fun updateTemplate() {
        htmlTemplateMessage?.let {
            // Placeholders are only filled in when a lead has been selected
            LeadSelectedActivity.personsList.firstOrNull()?.let { person ->
                val lead_first_name: String = person.name
                // Empty strings are used if the user failed to load, so these placeholders are
                // removed rather than left in the text.
                val assigned_to_name = currentUser?.name ?: ""
                val assigned_to_email = currentUser?.email ?: ""
                // Each replace swaps every occurrence, e.g. "Hi {lead_first_name},
                // {lead_first_name}" with name "Ana" becomes "Hi Ana, Ana".
                val text = it
                    .replace("{lead_first_name}", lead_first_name)
                    .replace("{assigned_to_name}", assigned_to_name)
                    .replace("{assigned_to_email}", assigned_to_email)
                // Overwrites whatever the user has typed in the message field.
                findViewById<EditText>(R.id.sendMessageText).setHtml(text)
            }
        }
    }


    /**
     * true means loading: both spinners are disabled and progress is shown; false reverses both.
     */
    fun setProgressEnabled(isEnabled: Boolean) {
        findViewById<Spinner>(R.id.sendEmailWorkflow).setWidgetEnabled(!isEnabled)
        findViewById<NDSpinner>(R.id.sendEmailTemplate).setWidgetEnabled(!isEnabled)
        showProgress(isEnabled)
    }


    private val templateSelectedItemListener: AdapterView.OnItemSelectedListener =
        object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(adapterView: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Positions at or beyond the list size are ignored, e.g. with three templates,
                // position 3 does nothing.
                if (templates != null && position < templates!!.size) {
                    // The first selection only records the position; later ones apply the template
                    if (templatePosition != null) {
                        val template = templates!![position]
                        template.subject?.let {
                            findViewById<EditText>(R.id.sendSubjectText).setText(it)
                        }
                        // A template without a body keeps the previously stored body and message
                        // text.
                        template.body?.let {
                            htmlTemplateMessage = it
                            updateTemplate()
                        }
                    } else {
                        templatePosition = position
                    }
                }
            }

            // Clearing the selection leaves the last applied subject and body in place.
            override fun onNothingSelected(adapterView: AdapterView<*>?) {}
        }

}
