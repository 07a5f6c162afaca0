/*
 * Waits for NetworkManager.getAllLeads, then builds the lead data and the type list in setupLists.
 * Each tap on a type, workflow or stage resets the choices after it and updates manager's
 * recipients or selectedPersons. openTarget then gathers the recipients for selectedType, writes
 * them to the companion fields and starts the target by class name with the type and keys. Nothing
 * can be chosen before the leads arrive, because until then manager is null and persons is empty.
 */
package io.jalvarex.screnns.sms

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.annotation.StringRes
import android.support.v7.widget.RecyclerView
import android.util.SparseArray
import android.view.View
import android.widget.Button
import android.widget.Toast

import io.jalvarex.R
import io.jalvarex.adapter.sms.Person
import io.jalvarex.screnns.BaseActivity
import io.jalvarex.server.NetworkManager
import io.jalvarex.utility.AppData
import io.jalvarex.utility.setVisibility

/**
 * Lets the user choose the recipients (every lead, a workflow, a workflow's stage, or leads picked
 * from the list; positions of R.array.sms_types) and opens the target screen with that choice.
 * The recipients and their persons are handed on through the static fields.
 */
class LeadSelectedActivity : BaseActivity() {

    /**
     * Null until setupLists runs. Every handler checks it, so a tap before the leads load does
     * nothing or ends in the empty-choice toast.
     */
    private var manager: WorkflowSelectedManager? = null
    /**
     * Holds the non-archived leads in AppData order. openTarget also uses them to build
     * personsList.
     */
    private var persons: Array<Person> = emptyArray()
    /**
     * Lead id to the contact the target needs: the e-mail for e-mail, the phone for SMS. Leads
     * without it are not recipients.
     */
    private val contacts = SparseArray<String?>()
    /**
     * In openTarget, types 0 and 3 take recipients from lead ids, and any other type takes them
     * from manager.selectedRecipient.
     */
    private var selectedType = 0
    /**
     * Both keys go to the target. typeSelected clears both and workflowSelected clears the stage,
     * so an earlier pick is not sent with a new one.
     */
    private var workflowKey: String? = null
    private var stageKey: String? = null
    /**
     * Replaced as a whole by the persons adapter callback and read only for type 3.
     */
    private var selectedPersons: List<Person> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_lead_selected)
        // Without the getNewInstance extras, the title and button fall back to the SMS strings.
        configureDefaultToolbar(getString(intent.getIntExtra(EXTRA_TITLE, R.string.sms)))
        findViewById<Button>(R.id.btnSelected).apply {
            text = getString(intent.getIntExtra(EXTRA_BUTTON_TITLE, R.string.go_to_sms_details))
            setOnClickListener { openTarget() }
        }
        showProgress(true)
        // setupLists reads AppData.sharedInstance().leads, so it must wait for this callback.
        NetworkManager.getAllLeads(false) {
            showProgress(false)
            setupLists()
        }
    }

    private fun setupLists() {
        val forEmail = intent.getBooleanExtra(EXTRA_FOR_EMAIL, false)
        // Archived leads are dropped before contacts and persons are built, so neither ever holds
        // them.
        val leads = AppData.sharedInstance().leads.filter { !it.archived }
        leads.forEach { contacts.put(it.id, if (forEmail) it.email else it.phone) }
        persons = leads.map { Person(it.name, it.email, it.id, it.phone) }.toTypedArray()
        manager = WorkflowSelectedManager()

        val typesAdapter = SimpleTextAdapter(resources.getStringArray(R.array.sms_types))
        typesAdapter.setListener { position, _ -> typeSelected(position) }
        findViewById<RecyclerView>(R.id.typesList).adapter = typesAdapter
        // selectedType already starts at 0, which matches this first highlighted type.
        typesAdapter.selectItem(0)

        val personsAdapter = PersonsAdapter(persons) { selectedPersons = it }
        // E-mail goes to one lead, SMS to every lead picked.
        personsAdapter.setMutliSelected(!forEmail)
        findViewById<RecyclerView>(R.id.leadsList).adapter = personsAdapter
    }

    private fun typeSelected(position: Int) {
        selectedType = position
        workflowKey = null
        stageKey = null
        manager?.clearRecipients()
        val workflowsList = findViewById<RecyclerView>(R.id.workflowsList)
        // Workflows show for types 1 and 2 and hand-picked leads for 3. Stages stay hidden until a
        // workflow is picked for type 2.
        workflowsList.setVisibility(position == 1 || position == 2)
        findViewById<RecyclerView>(R.id.stagesList).setVisibility(false)
        findViewById<RecyclerView>(R.id.leadsList).setVisibility(position == 3)
        if (position == 1 || position == 2) {
            val adapter = SimpleTextAdapter(manager?.keys ?: emptyArray())
            adapter.setListener { workflowPosition, _ -> workflowSelected(workflowPosition) }
            workflowsList.adapter = adapter
        }
    }

    private fun workflowSelected(position: Int) {
        val manager = manager ?: return
        manager.clearRecipients()
        stageKey = null
        manager.setCurrentPosition(position, contacts)
        workflowKey = manager.getKey()
        // For a stage choice the recipients gathered so far are cleared again, so openTarget finds
        // none until a stage is picked.
        if (selectedType == 2) {
            manager.clearRecipients()
            val adapter = SimpleTextAdapter(manager.stagesListKeys.toTypedArray())
            adapter.setListener { stagePosition, _ -> stageSelected(stagePosition) }
            findViewById<RecyclerView>(R.id.stagesList).apply {
                this.adapter = adapter
                setVisibility(true)
            }
        }
    }

    private fun stageSelected(position: Int) {
        val manager = manager ?: return
        // position indexes stagesList, the same list whose keys built this adapter, so the two
        // must stay in the same order.
        val stage = manager.stagesList[position]
        stageKey = stage.name
        manager.clearRecipients()
        // A lead counts for the stage when one of its instances has this workflow and stage id. A
        // null first is skipped.
        AppData.sharedInstance().instances
            .filter { it.workflow_id == stage.workflowId && it.stage_id == stage.id }
            .forEach { inst ->
                manager.getRecipientFromInstance(inst, contacts).first?.let { manager.selectedRecipient.add(it) }
            }
    }

    private fun openTarget() {
        val chosen: Set<WorkflowSelectedManager.Recipient> = when (selectedType) {
            // Types 0 and 3 resolve recipients from lead ids at tap time, and toSet drops repeats.
            0 -> persons.mapNotNull { manager?.getRecipientFromInstance(it.leadId, contacts)?.first }.toSet()
            3 -> selectedPersons.mapNotNull { manager?.getRecipientFromInstance(it.leadId, contacts)?.first }.toSet()
            else -> manager?.selectedRecipient?.toSet() ?: emptySet()
        }
        // An empty choice, including every tap before the leads load, shows a toast and starts
        // nothing.
        if (chosen.isEmpty()) {
            Toast.makeText(this, R.string.choose_recipients, Toast.LENGTH_SHORT).show()
            return
        }
        recipients = HashSet(chosen)
        // Overwritten on each successful tap. personsList keeps the lead-list order, limited to
        // leads whose Recipient built from the lead id is in chosen.
        personsList = persons.filter { chosen.contains(WorkflowSelectedManager.Recipient(it.leadId)) }.toMutableList()
        // EXTRA_TARGET must be present, so this screen is meant to be opened through
        // getNewInstance. The keys may be null for types 0 and 3.
        startActivity(Intent().setClassName(this, intent.getStringExtra(EXTRA_TARGET)!!).apply {
            putExtra(SmsActivity.EXTRA_SELECTED_LEAD_TYPE, selectedType)
            putExtra(EXTRA_WORKFLOW_KEY, workflowKey)
            putExtra(EXTRA_STAGE_KEY, stageKey)
        })
    }

    companion object {
        private const val EXTRA_TARGET = "EXTRA_TARGET"
        private const val EXTRA_TITLE = "EXTRA_TITLE"
        private const val EXTRA_BUTTON_TITLE = "EXTRA_BUTTON_TITLE"
        private const val EXTRA_FOR_EMAIL = "EXTRA_FOR_EMAIL"
        private const val EXTRA_WORKFLOW_KEY = "EXTRA_WORKFLOW_KEY"
        private const val EXTRA_STAGE_KEY = "EXTRA_STAGE_KEY"

        @JvmField
        var recipients: MutableSet<WorkflowSelectedManager.Recipient> = HashSet()

        @JvmField
        var personsList: MutableList<Person> = ArrayList()

        /**
         * The screen that chooses the recipients and then opens target; forEmail is true for the
         * e-mail screen, false for SMS.
         */
        fun getNewInstance(context: Context, target: Class<*>, @StringRes titleRes: Int,
                           @StringRes buttonTitleRes: Int, forEmail: Boolean): Intent =
            Intent(context, LeadSelectedActivity::class.java).apply {
                // Only the class name is stored. openTarget resolves it in this app's package
                // through setClassName.
                putExtra(EXTRA_TARGET, target.name)
                putExtra(EXTRA_TITLE, titleRes)
                putExtra(EXTRA_BUTTON_TITLE, buttonTitleRes)
                putExtra(EXTRA_FOR_EMAIL, forEmail)
            }

        /**
         * The choice the target was started with; position 0 (every lead) when none was given.
         */
        @JvmStatic
        fun getData(intent: Intent): LeadSelectedData = LeadSelectedData(
            intent.getIntExtra(SmsActivity.EXTRA_SELECTED_LEAD_TYPE, 0),
            intent.getStringExtra(EXTRA_WORKFLOW_KEY),
            intent.getStringExtra(EXTRA_STAGE_KEY)
        )
    }
}
