/*
 * Lets the user edit the lead filter shared through AppData.sharedInstance().filter. It fills
 * three tag lists (workflows, sources, tags) from AppData, preselects the entries the stored
 * filter already holds, and lets the user choose an assignee through AdapterSelectedActivity.
 * onSave writes the selections back into the filter, turning workflow names into ids, and sets the
 * LeadsActivity flags before finishing. The favorite flag lives in the companion object, so every
 * instance shares it, and initialize reloads it from the filter each time the screen opens.
 */
package io.jalvarex

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.CheckBox
import android.widget.TextView

import com.google.gson.Gson

import io.jalvarex.screnns.AdapterSelectedActivity
import io.jalvarex.screnns.leads.LeadsActivity
import io.jalvarex.tagview.Tag
import io.jalvarex.tagview.TagView
import io.jalvarex.utility.AppData
import io.jalvarex.utility.setVisibility

import timber.log.Timber

class FilterActivity : AppCompatActivity() {
    private var workflowList: TagView? = null
    /**
     * Users offered in the assignee picker, in the same order as the names passed to it, so the
     * position it returns indexes straight into this list.
     */
    private var userList: MutableList<AppData.User>? = null

    private var sourceList: TagView? = null
    private var tagList: TagView? = null

    private var favoriteView: CheckBox? = null

    /**
     * Index into userList of the chosen assignee; -1 means no assignee has been chosen.
     */
    private var assignToPosition = -1

    /**
     * setupUI has to run before initialize, because initialize dereferences the views that setupUI
     * binds with `!!`.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_filter)
        setupUI()
        initialize()
    }

    private fun setupUI() {
        favoriteView = findViewById(R.id.favorite)
        workflowList = findViewById(R.id.workflows)
        sourceList = findViewById(R.id.sources)
        tagList = findViewById(R.id.tags)

        // The role is lowercased before the check, so any role other than "user", in any casing,
        // shows the assignee picker.
        val currentUserRoleLowerCase = AppData.sharedInstance().user.role.toLowerCase()
        val showSelectedLead = currentUserRoleLowerCase != "user"

        findViewById<TextView>(R.id.selectedLead)!!.setVisibility(showSelectedLead)
    }

    /**
     * Finishes without calling setResult, so the caller receives the default RESULT_CANCELED and
     * the filter is left unchanged.
     */
    override fun onBackPressed() {
        finish()
    }

    private fun updateFavorite() {
        favoriteView!!.isChecked = favoriteState
    }

    private fun initialize() {
        // Overwrites whatever favoriteState a previous instance left behind with the value stored
        // in the filter.
        favoriteState = AppData.sharedInstance().filter.search_important_only
        updateFavorite()

        // A long click makes the pressed tag the only selected one, comparing by identity, while a
        // short click toggles just that tag. updatePage redraws the list after each change.
        workflowList!!.setOnTagLongClickListener(object : TagView.OnTagLongClickListener {
            override fun onTagLongClick(tag: Tag, position: Int) {
                for (t in workflowList!!.tags) {
                    t.isSelected = tag === t
                }
                workflowList!!.updatePage()
            }
        })
        workflowList!!.setOnTagClickListener(object : TagView.OnTagClickListener {
            override fun onTagClick(tag: Tag, position: Int) {
                tag.isSelected = !tag.isSelected
                workflowList!!.updatePage()
            }
        })
        workflowList!!.setOnTagDeleteListener(object : TagView.OnTagDeleteListener {
            override fun onTagDeleted(view: TagView, tag: Tag, position: Int) {
            }
        })
        sourceList!!.setOnTagLongClickListener(object : TagView.OnTagLongClickListener {
            override fun onTagLongClick(tag: Tag, position: Int) {
                for (t in sourceList!!.tags) {
                    t.isSelected = tag === t
                }
                sourceList!!.updatePage()
            }
        })
        sourceList!!.setOnTagClickListener(object : TagView.OnTagClickListener {
            override fun onTagClick(tag: Tag, position: Int) {
                tag.isSelected = !tag.isSelected
                sourceList!!.updatePage()
            }
        })
        tagList!!.setOnTagLongClickListener(object : TagView.OnTagLongClickListener {
            override fun onTagLongClick(tag: Tag, position: Int) {
                for (t in tagList!!.tags) {
                    t.isSelected = tag === t
                }
                tagList!!.updatePage()
            }
        })
        tagList!!.setOnTagClickListener(object : TagView.OnTagClickListener {
            override fun onTagClick(tag: Tag, position: Int) {
                tag.isSelected = !tag.isSelected
                tagList!!.updatePage()
            }
        })

        // Clears the list before adding, so the tags never appear twice. Each tag shows only its
        // name, with no state marker.
        workflowList!!.removeAll()
        if (AppData.sharedInstance().myWorkflows != null) {
            for (data in AppData.sharedInstance().myWorkflows) {
                val t = Tag(data.name, "")
                t.isShowState = false
                workflowList!!.addTag(t)
            }
        }
        findViewById<TextView>(R.id.workflowsEmptyLabel)
            .setVisibility(AppData.sharedInstance().myWorkflows.isNullOrEmpty())

        sourceList!!.removeAll()
        // Sources and tags are read only from the first account; any other accounts are ignored.
        if (AppData.sharedInstance().accounts != null && AppData.sharedInstance().accounts.size > 0) {
            for (data in AppData.sharedInstance().accounts[0].sources) {
                val t = Tag(data, "")
                t.isShowState = false
                sourceList!!.addTag(t)
            }
        }
        findViewById<TextView>(R.id.sourcesEmptyLabel)
            .setVisibility(AppData.sharedInstance().accounts.isNullOrEmpty())

        tagList!!.removeAll()
        if (AppData.sharedInstance().accounts != null && AppData.sharedInstance().accounts.size > 0) {
            for (data in AppData.sharedInstance().accounts[0].tags) {
                val t = Tag(data, "")
                t.isShowState = false
                tagList!!.addTag(t)
            }
        }
        findViewById<TextView>(R.id.tagsEmptyLabel)
            .setVisibility(AppData.sharedInstance().accounts?.getOrNull(0)?.tags.isNullOrEmpty())

        // Any list that ends up with no tags is hidden entirely.
        if (workflowList!!.tags.size == 0) {
            workflowList!!.setVisibility(View.GONE)
        }
        if (sourceList!!.tags.size == 0) {
            sourceList!!.setVisibility(View.GONE)
        }
        if (tagList!!.tags.size == 0) {
            tagList!!.setVisibility(View.GONE)
        }

        // The filter stores workflow ids, but the tags carry only names, so ids are mapped to
        // names first. For example, filter_workflows [7] with workflow 7 named "Sales" selects the
        // tag "Sales". If two workflows share a name, both tags with that name get selected.
        val selectedWorkflowNames = ArrayList<String>()
        if (AppData.sharedInstance().filter != null && AppData.sharedInstance().filter.filter_workflows != null) {
            for (id in AppData.sharedInstance().filter.filter_workflows) {
                for (wf in AppData.sharedInstance().myWorkflows) {
                    if (id == wf.id) {
                        selectedWorkflowNames.add(wf.name)
                    }
                }
            }
        }
        for (t in workflowList!!.tags) {
            if (selectedWorkflowNames.contains(t.text)) {
                t.isSelected = true
            }
        }
        workflowList!!.updatePage()

        // Sources and tags are stored as plain text, so a tag is selected when its text appears in
        // the filter.
        for (t in sourceList!!.tags) {
            if (AppData.sharedInstance().filter.filter_sources.contains(t.text)) {
                t.isSelected = true
            }
        }
        sourceList!!.updatePage()

        for (t in tagList!!.tags) {
            if (AppData.sharedInstance().filter.filter_tags.contains(t.text)) {
                t.isSelected = true
            }
        }
        tagList!!.updatePage()

        // userList has to be rebuilt before items is computed. The click listener keeps this
        // snapshot of names for as long as the screen is open.
        getUserList()
        val items = userList?.map { it.name }

        findViewById<TextView>(R.id.selectedLead).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (items != null) {
                    // Request code 100 must match the check in onActivityResult.
                    AdapterSelectedActivity.start(
                        this@FilterActivity,
                        100,
                        "Select user",
                        "Confirm",
                        items
                    )
                }
            }
        })
    }

    /**
     * Rebuilds userList from scratch each time it is called, and leaves it empty when AppData
     * holds no users. Managers get the users who are not banned and whose id appears in
     * accessible_ids of at least one of their workflows. Every other role gets all users who are
     * not banned.
     */
    private fun getUserList() {
        val allUsers = AppData.sharedInstance().users
        this.userList = ArrayList()
        if (allUsers != null) {
            when (AppData.sharedInstance().user.role.toLowerCase()) {
                "manager" -> {
                    // Managers only see users with access to one of their workflows
                    val myWorkflows = AppData.sharedInstance().myWorkflows ?: listOf()
                    Timber.d(allUsers.toString())
                    Timber.d("current user workflow ${Gson().toJson(allUsers)}")
                    Timber.d("current user workflows ${Gson().toJson(myWorkflows)}")
                    for (user in allUsers) {
                        for (workflow in myWorkflows) {
                            if (!user.banned &&
                                workflow.accessible_ids?.contains(user.id) == true
                            ) {
                                this.userList?.add(user)
                                // Stops at the first matching workflow, so a user reachable
                                // through several workflows is added only once.
                                break
                            }
                        }
                    }
                    Timber.d("after filtration user workflow ${Gson().toJson(this.userList)}")
                }
                else -> {
                    for (user in allUsers) {
                        if (!user.banned) {
                            userList?.add(user)
                        }
                    }
                }
            }
        }
    }

    /**
     * The returned position indexes userList. A position of -1 or one out of range gives a null
     * user: the label falls back to R.string.assigned_to and assignToPosition stays unchanged. For
     * example, position 2 with three users shows the third user's name and stores 2. A user with
     * an empty name still gets stored, but the label shows the fallback.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == 100 && resultCode == RESULT_OK && data != null) {
            val position = data.getIntExtra(AdapterSelectedActivity.EXTRA_ARG_POSITION, -1)

            val user = userList?.getOrNull(position)
            val text = (user?.name).let {
                if (it.isNullOrEmpty()) getString(R.string.assigned_to) else it
            }
            if (user != null && position >= 0) {
                assignToPosition = position
            }

            val expandableTextView = findViewById<TextView>(R.id.selectedLead)
            expandableTextView.text = text
        }
    }

    fun onFavorite(view: View) {
        favoriteState = !favoriteState
        updateFavorite()
    }

    /**
     * Turns the chosen position into a user id, storing -1 when no valid position has been chosen.
     * Page is reset to 1 so the list reloads from its first page.
     */
    fun onSave(view: View) {
        AppData.sharedInstance().filter
            ?.assignUserToId = userList?.getOrNull(assignToPosition)?.id ?: -1

        AppData.sharedInstance().filter.page = 1
        AppData.sharedInstance().filter.search_important_only = favoriteState

        // Each list is cleared before refilling, so entries the user deselected are dropped.
        // Workflow names are turned back into ids, and every workflow whose name matches a
        // selected tag adds its id.
        AppData.sharedInstance().filter.filter_workflows.clear()
        for (t in workflowList!!.selectedTags()) {
            for (wf in AppData.sharedInstance().myWorkflows) {
                if (wf.name.contentEquals(t.text)) {
                    AppData.sharedInstance().filter.filter_workflows.add(wf.id)
                }
            }
        }

        AppData.sharedInstance().filter.filter_sources.clear()
        for (t in sourceList!!.selectedTags()) {
            AppData.sharedInstance().filter.filter_sources.add(t.text)
        }

        AppData.sharedInstance().filter.filter_tags.clear()
        for (t in tagList!!.selectedTags()) {
            AppData.sharedInstance().filter.filter_tags.add(t.text)
        }

        setResult(RESULT_OK, Intent())
        // These flags are static fields on LeadsActivity and are set before finish.
        LeadsActivity.needUpdatePage = true
        LeadsActivity.filterImplemented = true
        finish()
    }

    /**
     * Leaves the filter in AppData untouched.
     */
    fun onCancel(view: View) {
        setResult(RESULT_CANCELED, Intent())
        finish()
    }

    /**
     * Only clears selections on screen for workflows, sources and tags; the filter changes for
     * these only when onSave runs. The assignee id and the search text, however, are cleared in
     * the filter right away, even if the user cancels afterwards.
     */
    fun onReset(view: View) {
        for (t in workflowList!!.selectedTags()) {
            t.isSelected = false
        }
        workflowList!!.updatePage()

        AppData.sharedInstance().filter.assignUserToId = -1
        assignToPosition = -1
        for (t in sourceList!!.selectedTags()) {
            t.isSelected = false
        }
        sourceList!!.updatePage()

        for (t in tagList!!.selectedTags()) {
            t.isSelected = false
        }
        tagList!!.updatePage()

        val expandableTextView = findViewById<TextView>(R.id.selectedLead)
        expandableTextView.text = getString(R.string.assigned_to)

        favoriteState = false
        updateFavorite()

        searchLeadName = ""
        AppData.sharedInstance().filter.search = searchLeadName
    }

    /**
     * Kept at class level, so these values outlive any single instance of the activity.
     */
    companion object {
        private var favoriteState = false
        private var searchLeadName = ""
    }
}
