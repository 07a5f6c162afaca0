/*
 * Shows the account's leads in a swipeable RecyclerView, fetched from the server and cached in the
 * AppData singleton. A refresh runs a fixed chain of Retrofit calls: userFetch, then
 * workFlowsFetch, then stagesFetch, then leadsFetch. Each step is started from the previous one's
 * response callback and stores its result in AppData. The mAuthTask flag lets only one of these
 * requests, or a favorite toggle, run at a time; a call made while it is set returns without doing
 * anything. Sort order, page and filters live in AppData.filter and lastOrderField/lastOrderBy,
 * and leadsFetch either replaces the stored leads (page 1) or appends to them.
 */
package io.jalvarex.screnns.leads

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.helper.ItemTouchHelper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.PopupWindow
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import co.ceryle.segmentedbutton.SegmentedButtonGroup

import com.miguelcatalan.materialsearchview.MaterialSearchView

import io.jalvarex.FilterActivity
import io.jalvarex.LeadAddActivity
import io.jalvarex.LeadAddWorkflowAddActivity
import io.jalvarex.R
import io.jalvarex.adapter.LeadAdapter
import io.jalvarex.adapter.PopUpAdapter
import io.jalvarex.screnns.BaseActivity
import io.jalvarex.screnns.leadinfo.LeadInfoActivity
import io.jalvarex.server.NetworkManager
import io.jalvarex.server.ServerAPI
import io.jalvarex.server.models.responses.LeadResponse
import io.jalvarex.utility.AppData
import io.jalvarex.utility.rest.ErrorUtils
import io.jalvarex.utility.rest.ServiceGenerator

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Server field names for the three sort orders. The segment listener and the lastOrderField
 * default spell the same strings out as literals, so renaming a field means changing it in both
 * places.
 */
const val LEADS_SORT_BY_CREATED = "created_at"
const val LEADS_SORT_LAST_TOUCHED = "updated_at"
const val LEADS_SORT_NAME = "name"

/**
 * setupUI rebuilds the views on every updateUI, so fields holding views are reassigned each time.
 * State fields such as lastSegmentedPosition, lastOrderField and isFirst survive that rebuild.
 */
class LeadsActivity : BaseActivity() {
    private var segmentedButtonGroup: SegmentedButtonGroup? = null
    private var moreButton: TextView? = null
    private var leadsView: RecyclerView? = null
    /**
     * Set by onActivityResult: 100 after the filter screen returns OK, 200 after the add screen
     * returns OK, 0 when either is cancelled. updateUI fetches from the server for 100 or 200 and
     * otherwise only refills the adapter from cached AppData. The value stays until the next
     * result arrives.
     */
    private var pageFlag = 0
    private var changeStatusPopUp: PopupWindow? = null
    /**
     * Index of the selected sort segment (0 created, 1 name, 2 last touched). It outlives setupUI
     * so the segment can be restored after a rebuild.
     */
    private var lastSegmentedPosition: Int = 0
    /** The order of the last leads request, kept by "more", refresh and filters. */
    private var lastOrderField = "created_at"
    private var lastOrderBy = "desc"
    private var leadAdapter: LeadAdapter? = null
    /**
     * Single-request guard. The four fetch methods and updateImportant set it before enqueueing
     * and their callbacks clear it; onMore only checks it. A call made while it is set returns at
     * once, and its arguments are lost.
     */
    private var mAuthTask = false
    private var dialogSignUpView: RelativeLayout? = null
    private var noLeadView: LinearLayout? = null
    private var noLeadsTitle: TextView? = null
    private var noLeadsDescription: TextView? = null
    private var searchView: MaterialSearchView? = null
    /**
     * True when the screen was opened with the boolean extra isFirst. The first successful leads
     * load then shows the sign-up dialog and clears this flag. Because it is saved in
     * onSaveInstanceState, a recreated activity does not show the dialog again once the flag is
     * cleared.
     */
    private var isFirst = false
    /**
     * The helper currently attached to leadsView, kept only so setUpItemTouchHelper can detach it
     * before attaching a new one.
     */
    private var itemTouchHelper: ItemTouchHelper? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_leads)
        // Because needUpdatePage is set here, the onResume that follows runs updateUI a second
        // time before clearing the flag.
        needUpdatePage = true
        searchView = findViewById(R.id.search_view)
        searchView!!.setOnSearchViewListener(searchViewListener)
        searchView!!.setOnQueryTextListener(searchQueryListener)
        findViewById<ImageView>(R.id.filter_search).setOnClickListener {
            searchView?.showSearch(true)
            segmentedButtonGroup?.visibility = View.GONE
        }
        // A restored state wins over the launch intent. With no extras, or extras without the key,
        // isFirst is false because getBoolean defaults to false.
        if (savedInstanceState == null) {
            val extras = intent.extras
            if (extras != null) {
                isFirst = extras.getBoolean("isFirst")
            } else {
                isFirst = false
            }
        } else {
            isFirst = savedInstanceState.getBoolean("isFirst")
        }
        updateUI()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean("isFirst", isFirst)
    }

    override fun onResume() {
        super.onResume()
        AppData.sharedInstance().selectedLeadIndex = -1
        // needUpdatePage is a companion field, so another screen can set it to have this one
        // rebuild and refetch when it returns. It is cleared after one use.
        if (needUpdatePage) {
            updateUI()
            needUpdatePage = false
        }
    }

    /**
     * Rebuilds the views and starts the server chain through updatePage, then branches on
     * pageFlag. When a token exists, updatePage's userFetch sets mAuthTask, and leadsFetch returns
     * at once while it is set. On that path the leads reach the screen through stagesFetch calling
     * leadsFetch.
     */
    private fun updateUI() {
        setupUI()
        updatePage()
        if ((pageFlag == 100) || (pageFlag == 200)) {
            leadsFetch()//first fetch from server
        } else {
            updateLeadAdapterData()//update with old cash data
        }
    }

    private var mProgressView: RelativeLayout? = null
    private var mAnimateView: ImageView? = null

    /**
     * Looks up every view and installs the listeners afresh. It runs on each updateUI, so
     * everything it installs is replaced on each call, which is why setUpItemTouchHelper detaches
     * the previous helper.
     */
    private fun setupUI() {
        mProgressView = findViewById(R.id.progress_view)
        mAnimateView = findViewById(R.id.animateView)

        dialogSignUpView = findViewById(R.id.dialog_sign_up)
        // The sign-up dialog starts hidden on each rebuild. Only alertSuccess shows it, and a tap
        // anywhere on it closes it.
        dialogSignUpView!!.visibility = View.GONE
        dialogSignUpView!!.setOnClickListener { onDialogCloseSignUp() }
        segmentedButtonGroup = findViewById(R.id.lead_segment)
        // Maps the tapped segment to a server sort: 0 gives created_at desc, 1 gives name asc, 2
        // gives updated_at desc. Any other index keeps the created_at desc defaults set just
        // above.
        segmentedButtonGroup!!.setOnClickedButtonPosition(object : SegmentedButtonGroup.OnClickedButtonPosition {
            override fun onClickedButtonPosition(i: Int) {
                lastSegmentedPosition = i
                var orderField = "created_at"
                var orderBy = "desc"

                when (lastSegmentedPosition ) {
                    0 -> {
                        orderField = "created_at"
                        orderBy = "desc"
                    }
                    1 -> {
                        orderField = "name"
                        orderBy = "asc"
                    }
                    2 -> {
                        orderField = "updated_at"
                        orderBy = "desc"
                    }
                }
                // The page goes back to 1 so the new order replaces the list instead of
                // appending to it. This is dropped if a request is already in flight.
                AppData.sharedInstance().filter.page = 1
                leadsFetch(orderField = orderField, orderBy = orderBy)
            }

        })
        // Restores the segment chosen before the rebuild, since setupUI runs again on every
        // updateUI.
        segmentedButtonGroup?.setPosition(lastSegmentedPosition, 0)
        moreButton = findViewById(R.id.more)
        leadsView = findViewById(R.id.lead_list)
        val swipeContainer = findViewById<SwipeRefreshLayout>(R.id.swipeContainer)
        // Pull-to-refresh restarts the whole chain through updatePage, resetting the page to 1.
        // The spinner it shows is the one showProgress drives.
        swipeContainer.setOnRefreshListener(object :SwipeRefreshLayout.OnRefreshListener{
            override fun onRefresh() {
                updatePage()
            }
        })

// Configure the refreshing colors
        swipeContainer.setColorSchemeResources(R.color.colorPrimary,
                android.R.color.holo_green_dark,
                android.R.color.holo_orange_dark,
                android.R.color.holo_blue_dark)
        noLeadView = findViewById(R.id.no_lead)
        noLeadsTitle = findViewById(R.id.no_lead_title)
        noLeadsDescription = findViewById(R.id.no_lead_description)

        // This first adapter shows cached non-archived leads right away, before any request
        // answers. Later fetches refill it through updateLeadAdapterData.
        var leads = AppData.sharedInstance().selectedLeads ?: mutableListOf()
        leads = leads.filter { lead -> !lead.archived }.toMutableList()
        leadAdapter = LeadAdapter(this, leads)
        leadsView?.adapter = leadAdapter
        setUpItemTouchHelper()
    }

    /**
     * Re-sorts what the adapter already holds for the current segment, without a request. It then
     * hides "more" and sets the page back to 1, so a later onMore asks for page 2.
     */
    private fun updateSegmentedPosition() {
        when (lastSegmentedPosition) {
            0 -> {
                leadAdapter!!.sortDateAdded()
            }
            1 -> leadAdapter!!.sortAlphabetical()
            2 -> leadAdapter!!.sortLastTouched()
        }
        moreButton!!.visibility = View.GONE
        AppData.sharedInstance().filter.page = 1
    }

    /**
     * Resets paging and, only when the access token is non-empty, applies a search query passed in
     * through the launch intent and then starts userFetch. The extra is removed after use so it
     * applies once. The next call finds no extra and sets searchQuery back to null, which stops
     * leadsFetch from applying searchByKey.
     */
    private fun updatePage() {
        moreButton?.visibility = View.GONE
        val filter = AppData.sharedInstance().filter
        filter.page = 1
        val access_token = AppData.sharedInstance().userData?.access_token
        if (access_token != null && (access_token.length != 0)) {
            val intent = intent
            if (intent != null) {
                searchQuery = intent.getStringExtra(EXTRA_LEADS_SEARCH_QUERY)
                if (searchQuery != null && searchQuery?.length != 0) {
                    intent.removeExtra(EXTRA_LEADS_SEARCH_QUERY)
                    searchView?.showSearch(false)
                    searchView?.setQuery(searchQuery, false)
                    searchForQuery(searchQuery!!)
                }
            }
            userFetch()
        }
    }

    private var searchQuery: String? = null

    /**
     * Closing the search reopens the bar, brings back the sort segments hidden by the
     * filter_search icon, and clears the adapter's search.
     */
    private val searchViewListener = object : MaterialSearchView.SearchViewListener {
        override fun onSearchViewShown() {

        }

        override fun onSearchViewClosed() {
            searchView?.showSearch(true)
            segmentedButtonGroup?.visibility = View.VISIBLE
            leadAdapter?.resetSearch()
        }
    }
    /**
     * A search runs only when a query is submitted, not on each keystroke.
     */
    private val searchQueryListener = object : MaterialSearchView.OnQueryTextListener {
        override fun onQueryTextSubmit(query: String): Boolean {
            searchForQuery(query = query)
            return false
        }

        override fun onQueryTextChange(newText: String): Boolean {
            return false
        }

    }

    /**
     * Asks the server for matching leads and instances, copies them into AppData.searchLeads and
     * searchInstances, then rebuilds the adapter. A null response leaves everything as it was.
     * onBackPressed clears these two lists to leave search.
     */
    private fun searchForQuery(query: String) {
        NetworkManager.searchLeads(search=query, callback = { response: LeadResponse? ->
            if (response != null) {
                response.leads?.let {AppData.sharedInstance().searchLeads=ArrayList(it) }
                response.instances?.let {AppData.sharedInstance().searchInstances=ArrayList(it) }
                updateLeadsAdapter()
            }
        })
    }
    /**
     * Builds a new adapter from the non-archived selectedLeads and sets it on the list, without
     * the role filter that updateLeadAdapterData applies.
     */
    private fun updateLeadsAdapter() {
        var leads = AppData.sharedInstance().selectedLeads?: mutableListOf()

        leads = leads.filter { lead -> !lead.archived }.toMutableList()
        leadAdapter = LeadAdapter(this, leads)
        leadsView?.adapter = leadAdapter
        leadAdapter?.notifyDataSetChanged()
    }

    /**
     * Progress for every request in this screen is shown as the pull-to-refresh spinner.
     */
    override fun showProgress(isEnabled: Boolean) {
        var swipeContainer = findViewById<SwipeRefreshLayout>(R.id.swipeContainer)
        swipeContainer.setRefreshing(isEnabled);
    }

    private fun setUpItemTouchHelper() {
        // archive a lead on swipe
        val callback = NotificatoinTouchHelper(this) { position ->
            (leadsView?.adapter as? LeadAdapter)?.let {
                // The adapter is read from leadsView when the swipe happens rather than captured
                // earlier. So it is the adapter currently shown, even after updateLeadsAdapter has
                // replaced it. The lead that archive returns goes to saveLeadArchived.
                val lead = it.archive(position)
                saveLeadArchived(lead)
            }
        }
        val helper = ItemTouchHelper(callback)
        // setupUI runs on every rebuild, so the earlier helper is taken off the list first.
        itemTouchHelper?.attachToRecyclerView(null)
        itemTouchHelper = helper
        helper.attachToRecyclerView(leadsView)
    }

    fun onLeadDetail() {
        val intent = Intent(this, LeadInfoActivity::class.java)

        startActivity(intent)
    }

    /**
     * Flips the favorite flag of the lead at index locally and sends the whole lead with
     * NetworkManager.updateLead. On the answer it redraws that row and clears mAuthTask. It is
     * ignored while any fetch runs, and a false result only shows a toast.
     */
    fun updateImportant(index: Int) {
        if (mAuthTask) {
            return
        }
        mAuthTask = true
        showProgress(mAuthTask)
        val lead= leadAdapter?.getItem(index)
        lead?.let {
            it.favorited = !it.favorited
            NetworkManager.updateLead(lead = it,callback = { response: Boolean ->
                leadAdapter?.notifyItemChanged(index)
                mAuthTask = false
                showProgress(mAuthTask)
                if (!response){
                    Toast.makeText(this, "network problems", Toast.LENGTH_LONG).show()
                }
            })
        }

    }

    /**
     * Marks the lead archived, then drops every archived lead from AppData.leads before the server
     * answers. It does not use mAuthTask, so it can run alongside a fetch.
     */
    fun saveLeadArchived(lead: AppData.Lead) {
        lead.archived = true
        AppData.sharedInstance().leads = AppData.sharedInstance().leads.filter { !it.archived } as ArrayList<AppData.Lead>
        NetworkManager.updateLead(lead = lead,callback = { response: Boolean ->

            if (!response){
                Toast.makeText(this, "network problems", Toast.LENGTH_LONG).show()
            }
        })
    }

    /**
     * First step of the refresh chain. It shows the spinner and leaves it on when it hands over to
     * workFlowsFetch, which does not show it again; whichever step ends the chain hides it.
     */
    private fun userFetch() {
        if (mAuthTask) {
            return
        }
        mAuthTask = true
        showProgress(mAuthTask)
        // Every request in this screen sends the same three headers, with the stored access token
        // as a Bearer value.
        val access_token: String = "Bearer " + AppData.sharedInstance().userData.access_token
        val headers: HashMap<String, String> = hashMapOf()
        headers["Accept"] = "application/json"
        headers["Content-Type"] = "application/json"
        headers["Authorization"] = access_token

        val apiService = ServiceGenerator.createService(ServerAPI::class.java)
        val call = apiService.userFetch(headers,false)

        call.enqueue(object : Callback<AppData> {
            override fun onResponse(call: Call<AppData>, response: Response<AppData>) {
                // The guard is cleared before workFlowsFetch is called so that its own mAuthTask
                // check passes.
                mAuthTask = false

                if (response.isSuccessful) {
                    val appData = response.body()
                    appData?.let {
                        // A body with no accounts, users or user ends the chain here, with the
                        // spinner hidden and no message.
                        if (appData.accounts == null && appData.users == null && appData.user == null) {
                            showProgress(mAuthTask)
                        } else {
                            AppData.sharedInstance().accounts = appData.accounts
                            AppData.sharedInstance().users = appData.users
                            AppData.sharedInstance().user = appData.user
                            // myWorkflows comes from this response's workflows and feeds
                            // onPopUpMenu. AppData.workflows is filled separately by
                            // workFlowsFetch.
                            AppData.sharedInstance().myWorkflows = appData.workflows
                            AppData.sharedInstance().saveTwilioPhone(this@LeadsActivity)
                            workFlowsFetch()
                        }
                    }
                            ?: run {
                                showProgress(mAuthTask)
                                Toast.makeText(this@LeadsActivity, "on failure : sign up", Toast.LENGTH_LONG).show()
                            }
                } else {
                    showProgress(mAuthTask)
                    val error = ErrorUtils.parseError(response)
                    Toast.makeText(this@LeadsActivity, error.errors, Toast.LENGTH_LONG).show()
                }

            }

            override fun onFailure(call: Call<AppData>, t: Throwable) {
                mAuthTask = false
                showProgress(mAuthTask)
                Toast.makeText(this@LeadsActivity, "on failure : " + t.toString(), Toast.LENGTH_LONG).show()
            }
        })
    }

    /**
     * Second step: stores the workflows and moves on to stagesFetch. A missing list, empty body,
     * error response or failure ends the chain with the spinner hidden.
     */
    private fun workFlowsFetch() {
        if (mAuthTask) {
            return
        }
        mAuthTask = true
        val access_token: String = "Bearer " + AppData.sharedInstance().userData.access_token
        val headers: HashMap<String, String> = hashMapOf()
        headers["Accept"] = "application/json"
        headers["Content-Type"] = "application/json"
        headers["Authorization"] = access_token

        val apiService = ServiceGenerator.createService(ServerAPI::class.java)
        val call = apiService.workflowFetch(headers)

        call.enqueue(object : Callback<AppData> {
            override fun onResponse(call: Call<AppData>, response: Response<AppData>) {
                mAuthTask = false

                if (response.isSuccessful) {
                    val appData = response.body()
                    appData?.let {
                        if (appData.workflows == null) {
                            showProgress(mAuthTask)
                        } else {
                            AppData.sharedInstance().workflows = appData.workflows
                            stagesFetch()
                        }
                    }
                            ?: run {
                                showProgress(mAuthTask)
                                Toast.makeText(this@LeadsActivity, "on failure : sign up", Toast.LENGTH_LONG).show()
                            }
                } else {

                    showProgress(mAuthTask)
                    val error = ErrorUtils.parseError(response)
                    Toast.makeText(this@LeadsActivity, error.errors, Toast.LENGTH_LONG).show()
                }

            }

            override fun onFailure(call: Call<AppData>, t: Throwable) {
                mAuthTask = false
                showProgress(mAuthTask)
                Toast.makeText(this@LeadsActivity, "on failure : " + t.toString(), Toast.LENGTH_LONG).show()
            }
        })
    }

    /**
     * Third step: keeps only the stages whose workflow_id belongs to a workflow fetched just
     * before. It then continues to leadsFetch on any response, even an error; only a transport
     * failure ends the chain here.
     */
    private fun stagesFetch() { if (mAuthTask) {
        return
    }
        mAuthTask = true
        val access_token: String = "Bearer " + AppData.sharedInstance().userData.access_token
        val workFlows = AppData.sharedInstance().workflows
        // The ids are collected before the request, from the workflows that workFlowsFetch stored.
        // Example: with workflows 3 and 7, stages with workflow_id 3 or 7 are kept and one with 9
        // is dropped.
        val workFlowIds = mutableListOf<Int>()
        workFlows.forEach { workFlow ->
            run {
                workFlowIds.add(workFlow.id)
            }
        }
        val headers: HashMap<String, String> = hashMapOf()
        headers["Accept"] = "application/json"
        headers["Content-Type"] = "application/json"
        headers["Authorization"] = access_token

        val apiService = ServiceGenerator.createService(ServerAPI::class.java)
        val call = apiService.stageFetch(headers)

        call.enqueue(object : Callback<AppData> {
            override fun onResponse(call: Call<AppData>, response: Response<AppData>) {
                mAuthTask = false

                if (response.isSuccessful) {
                    val appData = response.body()
                    appData?.let {
                        if (appData.stages == null) {
                            showProgress(mAuthTask)
                        } else {
                            AppData.sharedInstance().stages = appData.stages?.filter { it.workflow_id in workFlowIds }?.toMutableList()
                        }
                    }
                            ?: run {
                                showProgress(mAuthTask)
                                Toast.makeText(this@LeadsActivity, "on failure : sign up", Toast.LENGTH_LONG).show()
                            }
                } else {

                    showProgress(mAuthTask)
                    val error = ErrorUtils.parseError(response)
                    Toast.makeText(this@LeadsActivity, error.errors, Toast.LENGTH_LONG).show()
                }
                // mAuthTask was cleared at the top of this callback, so leadsFetch is not blocked
                // by the guard.
                leadsFetch()
            }

            override fun onFailure(call: Call<AppData>, t: Throwable) {
                mAuthTask = false
                showProgress(mAuthTask)
                Toast.makeText(this@LeadsActivity, "on failure : " + t.toString(), Toast.LENGTH_LONG).show()
            }
        })
    }

    /**
     * Shows the sign-up dialog; leadsFetch calls it after the first successful load while isFirst
     * is set.
     */
    private fun alertSuccess() {
        dialogSignUpView?.visibility = View.VISIBLE
    }

    /**
     * Last step of the chain and the only request that fills the list. The defaults repeat the
     * last order, so "more", refresh and filter changes keep the sort chosen on the segments. The
     * order is recorded only after the guard, so a dropped call does not change it.
     */
    private fun leadsFetch(orderField: String = lastOrderField, orderBy: String = lastOrderBy) {
        if (mAuthTask) {
            return
        }
        mAuthTask = true
        lastOrderField = orderField
        lastOrderBy = orderBy
        showProgress(mAuthTask)
        val filter = AppData.sharedInstance().filter
        val search = filter.search
        // The query map always carries page and carries search only when it is non-empty.
        var searchMap = hashMapOf<String,Any?>()
        if (search.length != 0) {
            searchMap["search"] = search
        }
        searchMap["page"] = filter.page
        // newFilter is set when any filter narrows the result. That means search text, important
        // only, an assigned user id above 0, selectAllLead off (sent as me=true), or any workflow,
        // tag or source. It only chooses the empty-state wording.
        var newFilter = false

        if (filter.search.isNotEmpty()) {
            newFilter = true
        }

        if (filter.search_important_only) {
            newFilter = true
            searchMap["favorited"] = true
        }

        if (filter.assignUserToId > 0) {
            newFilter = true
            searchMap["assigned_to_id"] = filter.assignUserToId
        }
        if (!filter.selectAllLead) {
            newFilter = true
            searchMap["me"] = true
        }
        // Empty workflow, tag and source lists are passed as null rather than as empty lists.
        var filterWorkFlow:ArrayList<Int>? = null
        if (filter.filter_workflows.isNotEmpty()) {
            newFilter = true
            filterWorkFlow = filter.filter_workflows
        }
        var filterTag:ArrayList<String>? = null
        if (filter.filter_tags.isNotEmpty()) {
            newFilter = true
            filterTag = filter.filter_tags
        }
        var filterSource:ArrayList<String>? = null
        if (filter.filter_sources.isNotEmpty()) {
            newFilter = true
            filterSource = filter.filter_sources
        }
        if (newFilter) {
            noLeadsTitle?.visibility = View.GONE
            noLeadsDescription?.text = "Shoot!  We can't find any leads matching your filter. Please refine your search and try again."

        } else {
            noLeadsTitle?.visibility = View.VISIBLE
            noLeadsDescription?.text = "Start from adding leads. They are you potential sales contacts. You can group them info workflows later. You can setup workflows at the web app"
        }
        val access_token = "Bearer " + AppData.sharedInstance().userData.access_token

        val headers: HashMap<String, String> = hashMapOf()
        headers["Accept"] = "application/json"
        headers["Content-Type"] = "application/json"
        headers["Authorization"] = access_token

        val apiService = ServiceGenerator.createService(ServerAPI::class.java)
        val call = apiService.leadFetch(headers, filterWorkFlow, filterTag, filterSource, orderField, orderBy, searchMap)

        call.enqueue(object : Callback<AppData> {
            override fun onResponse(call: Call<AppData>, response: Response<AppData>) {
                mAuthTask = false
                showProgress(mAuthTask)
                // The list is hidden on every answer and shown again only if the stored list is
                // non-empty after this page. An error or empty body therefore leaves it hidden.
                leadsView?.visibility = View.GONE
                if (response.isSuccessful) {
                    val appData = response.body()
                    appData?.let {
                        if (appData.instances != null || appData.leads != null) {
                            AppData.sharedInstance().totalLead = appData.meta.total_count

                            // filter.page is read when the answer arrives, from the same shared
                            // filter object. Page 1 replaces leads, dropping archived ones, and
                            // replaces instances; a higher page appends both as they come.
                            if (filter.page == 1) {
                                AppData.sharedInstance().leads = appData.leads.orEmpty().filter { lead -> !lead.archived } as ArrayList<AppData.Lead>
                                AppData.sharedInstance().instances = appData.instances ?: arrayListOf()
                            } else {
                                AppData.sharedInstance().leads.addAll(appData.leads.orEmpty())
                                AppData.sharedInstance().instances.addAll(appData.instances.orEmpty())
                            }

                            // selectedLeads is read after the store, so leadsCount is what the
                            // shared list holds now, across all pages loaded.
                            val leadsCount = AppData.sharedInstance().selectedLeads!!.size
                            if (leadsCount > 0) {
                                leadsView?.visibility= View.VISIBLE
                                updateLeadAdapterData()
                            }

                            // "More" stays visible while the server's total exceeds the count
                            // held. Example: total_count 45 with 20 leads held gives 25, so the
                            // button shows; with 45 held the difference is 0 and it hides.
                            if (AppData.sharedInstance().totalLead - leadsCount > 0) {
                                moreButton?.visibility = View.VISIBLE
                            } else {
                                moreButton?.visibility = View.GONE
                            }
                            // isFirst is cleared before the dialog is shown, so later loads in
                            // this activity do not show it again.
                            if (isFirst) {
                                isFirst = false
                                alertSuccess()
                            }
                            // A search query from the launch intent is applied to the refilled
                            // adapter after each load.
                            if(searchQuery!=null && searchQuery!!.isNotEmpty()){
                                leadAdapter?.searchByKey(key = searchQuery!!)
                            }
                        }
                    }
                            ?: run {
                                Toast.makeText(this@LeadsActivity, "on failure : sign up", Toast.LENGTH_LONG).show()
                            }
                } else {

                    val error = ErrorUtils.parseError(response)
                    Toast.makeText(this@LeadsActivity, error.errors, Toast.LENGTH_LONG).show()
                }

            }

            override fun onFailure(call: Call<AppData>, t: Throwable) {
                mAuthTask = false
                showProgress(mAuthTask)
                Toast.makeText(this@LeadsActivity, "on failure : " + t.toString(), Toast.LENGTH_LONG).show()
            }
        })
    }

    /**
     * Refills the existing adapter with the non-archived selectedLeads. For role "user" (any case)
     * it keeps only leads with an instance id found in selectedInstances whose assigned_to_id
     * equals the user's id; any other role, or no user, sees all. Example: a lead with
     * instance_ids [4, 9] stays for user 12 if instance 9 is listed with assigned_to_id 12.
     * setupUI must have created leadAdapter first.
     */
    private fun updateLeadAdapterData() {
        var leads = AppData.sharedInstance().selectedLeads?: mutableListOf()

        leads = leads.filter { lead -> !lead.archived }.toMutableList()
        val user = AppData.sharedInstance().user
        val userRole = user?.role?.toLowerCase()
        if (userRole == "user") {
            leads = leads.filter { lead ->
                val connections = AppData.sharedInstance().selectedInstances ?: mutableListOf()
                connections.any { instance ->
                    lead.instance_ids?.contains(instance.id) == true && instance.assigned_to_id == user!!.id
                }
            }.toMutableList()
        }

        leadAdapter!!.setData(leads)
    }

    fun onDialogCloseSignUp() {
        dialogSignUpView!!.visibility = View.GONE
    }

    fun onFilter(view: View) {
        val intent = Intent(this, FilterActivity::class.java)
        startActivity(intent)
    }

    /**
     * Moves to the next page. leadsFetch then appends instead of replacing, because page is no
     * longer 1. Ignored while a request runs, so the page moves on only when it is fetched.
     */
    fun onMore(view: View) {
        if (mAuthTask) {
            return
        }
        val filter = AppData.sharedInstance().filter
        filter.page = filter.page + 1
        leadsFetch()
    }

    fun onAdd(view: View) {
        val intent = Intent(this, LeadAddActivity::class.java)
        startActivity(intent)
    }

    /**
     * Does nothing until userFetch has stored myWorkflows. The popup is built anew on each call:
     * its top row clears workflow filters, and the list shows myWorkflows through PopUpAdapter.
     */
    fun onPopUpMenu(view: View) {
        if (AppData.sharedInstance().myWorkflows == null) {
            return
        }
        val layoutInflater = this
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        @SuppressLint("InflateParams") val popupView = layoutInflater.inflate(R.layout.popup_layout, null)
        val all_workflows = popupView.findViewById<View>(R.id.all_workflows) as TextView
        all_workflows.setOnClickListener {
            onAllWorkflowsFilter()
        }
        val lv_workflows = popupView.findViewById<View>(R.id.popup_list) as ListView
        val workflows = AppData.sharedInstance().myWorkflows
        val popUpAdapter = PopUpAdapter(this, workflows)
        lv_workflows.adapter = popUpAdapter

        changeStatusPopUp = PopupWindow(this)
        changeStatusPopUp!!.contentView = popupView
        changeStatusPopUp!!.isFocusable = true
        // Measuring with UNSPECIFIED gives the content's natural width, which becomes the popup
        // width.
        popupView.measure(
                View.MeasureSpec.UNSPECIFIED,
                View.MeasureSpec.UNSPECIFIED)
        changeStatusPopUp!!.width = popupView.measuredWidth
        changeStatusPopUp!!.setBackgroundDrawable(resources.getDrawable(R.drawable.bg_popup))
        // x and y come from the tapped view's pivot point, with y moved down by 50 pixels and no
        // gravity applied.
        changeStatusPopUp!!.showAtLocation(popupView, Gravity.NO_GRAVITY, view.pivotX.toInt(), view.pivotY.toInt() + 50)
        // PopupWindow elevation is available only from API 21.
        if (Build.VERSION.SDK_INT >= 21) {
            changeStatusPopUp!!.elevation = 4.0f
        }
    }

    /**
     * Adds the workflow id to the existing filter list without removing earlier ids or checking
     * for duplicates, so picks accumulate. The fetch then starts again at page 1.
     */
    fun onWorkflowFilter(workflow: AppData.Workflow) {
        AppData.sharedInstance().filter.filter_workflows.add(workflow.id)
        moreButton?.visibility = View.GONE

        AppData.sharedInstance().filter.page = 1
        leadsFetch()
        changeStatusPopUp?.dismiss()
    }

    fun onAllWorkflowsFilter() {
        // Removes the "me" restriction and the workflow ids, so every workflow's leads show.
        AppData.sharedInstance().filter.selectAllLead = true
        AppData.sharedInstance().filter.filter_workflows.clear()
        moreButton?.visibility = View.GONE

        AppData.sharedInstance().filter.page = 1
        leadsFetch()
        changeStatusPopUp?.dismiss()
    }

    fun onAddWorkflowOpen() {
        val intent = Intent(this, LeadAddWorkflowAddActivity::class.java)
        startActivity(intent)
    }

    /**
     * Leaving through the on-screen back button always clears the shared filter before closing.
     */
    fun onBack(view: View) {
        AppData.sharedInstance().clearFilter()
        finish()
    }

    /**
     * Back first steps out of state. An applied filter is cleared and leads are refetched;
     * otherwise any search results are dropped and the adapter is rebuilt. Only when neither
     * applies does the activity close.
     */
    override fun onBackPressed() {
        if (filterImplemented) {
            AppData.sharedInstance().clearFilter()

            leadsFetch()//first fetch from server
            filterImplemented = false
        } else {
            if (AppData.sharedInstance().searchInstances != null || AppData.sharedInstance().searchLeads != null) {
                AppData.sharedInstance().searchLeads = null
                AppData.sharedInstance().searchInstances = null
                updateLeadsAdapter()
            }
            else{ super.onBackPressed()}
        }
    }

    /**
     * Records which child screen returned OK, so the next updateUI chooses between a fetch and a
     * cached refill. Any other result code leaves pageFlag unchanged.
     */
    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when (requestCode) {
            REQUEST_CODE_FILTER -> if (resultCode == Activity.RESULT_OK) {
                 pageFlag = 100
            } else if (resultCode == Activity.RESULT_CANCELED) {
                pageFlag = 0
            }
            REQUEST_CODE_ADD -> if (resultCode == Activity.RESULT_OK) {
                pageFlag = 200
            } else if (resultCode == Activity.RESULT_CANCELED) {
                pageFlag = 0
            }
        }
    }

    /**
     * needUpdatePage and filterImplemented are companion fields that other screens can set.
     * EXTRA_LEADS_SEARCH_QUERY is the intent key that updatePage reads.
     */
    companion object {
        val EXTRA_LEADS_SEARCH_QUERY = "EXTRA_LEADS_SEARCH_QUERY"
        private var REQUEST_CODE_FILTER = 1
        private var REQUEST_CODE_ADD = 2
        var needUpdatePage = false
        var filterImplemented = false
    }
}
