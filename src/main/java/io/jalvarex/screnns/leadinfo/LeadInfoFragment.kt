/*
 * Shows one lead's details inside LeadInfoActivity: contact fields, address, the attached
 * workflows, and badge counts for touch points, SMS, emails, notes and tasks. onViewCreated binds
 * the count views and asks NetworkManager.getLead for a fresh copy of Helper's stored lead. When
 * that answers, the shared leads list is patched, setupUI binds the views and listeners, and
 * updatePage fills them. onResume starts a callback chain of touch points, then SMS, emails, notes
 * and finally tasks, with each step started from the previous step's callback and mAuthTask
 * guarding against a second chain. State is shared through AppData.sharedInstance() and Helper's
 * current lead, which updatePage reads back instead of using the fetched object directly.
 */
package io.jalvarex.screnns.leadinfo

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.support.design.widget.TextInputLayout
import android.support.v4.app.ActivityCompat
import android.support.v4.app.Fragment
import android.support.v4.view.ViewCompat
import android.support.v4.widget.NestedScrollView
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.BounceInterpolator
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import com.mikepenz.iconics.view.IconicsImageButton
import io.jalvarex.R
import io.jalvarex.adapter.WorkflowAdapter
import io.jalvarex.adapter.sms.Person
import io.jalvarex.screnns.email.SendEmailActivity
import io.jalvarex.screnns.email.list.EmailListActivity
import io.jalvarex.screnns.email.list.SmsListActivity
import io.jalvarex.screnns.notes.LeadNotesListActivity
import io.jalvarex.screnns.sms.LeadSelectedActivity
import io.jalvarex.screnns.sms.WorkflowSelectedManager
import io.jalvarex.screnns.touchpoints.TouchPointActivity
import io.jalvarex.server.NetworkManager
import io.jalvarex.server.ServerAPI
import io.jalvarex.utility.AppData
import io.jalvarex.utility.Helper
import io.jalvarex.utility.rest.ErrorUtils
import io.jalvarex.utility.rest.ServiceGenerator
import io.jalvarex.utility.setVisibility
import io.jalvarex.utility.toast
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.util.HashSet

class LeadInfoFragment : Fragment(){
    private lateinit var rootView: View

    /**
     * True until the first updatePage finishes, since its finally block clears it. onResume passes
     * its negation as withCache, and getDuration returns 0 once it is false, so animations only
     * play on the first pass.
     */
    private var withAnim = true
    /**
     * Starts as Helper's stored lead in onViewCreated, is replaced by the getLead answer, and is
     * re-read from Helper on every updatePage.
     */
    private var lead: AppData.Lead?= null
    private var profilePanel:LinearLayout? = null
    private var profileFloatBtn:RelativeLayout? = null
    private var content: NestedScrollView? = null
    private var nameLayout: TextInputLayout? = null
    private var phoneLayout: TextInputLayout? = null
    private var emailLayout: TextInputLayout? = null
    private var iconPhone: IconicsImageButton? = null
    private var iconEmail: IconicsImageButton? = null
    private var addressItem: RelativeLayout? = null
    private var addWorkflow: Button? = null
    private var mProgressView: RelativeLayout? = null
    private var mAnimateView: ImageView? = null
    private var leadName: EditText? = null
    private var leadEmail: EditText? = null
    private var leadPhone:EditText? = null
    private var itemSmsCountView: TextView? = null
    private var itemPointsView: TextView? = null
    private var itemEmailCountView: TextView? = null
    private var itemTasksCountView: TextView? = null
    /**
     * Copied from the host activity in onViewCreated and sent with the notes and tasks requests.
     */
    private var headerWithAuth: Map<String, String>? = null
    /**
     * Busy flag for the fetch chain. It is set in updatePageAndDownloadData and tasksFetch, and
     * cleared by the notes and tasks callbacks.
     */
    private var mAuthTask = false
    private var noteCountView: TextView? = null


    private var leadState: EditText? = null
    private var leadCity:EditText? = null
    private var leadStreet: EditText? = null
    private var rootCompany: EditText? = null

    private var workflowAdapter: WorkflowAdapter? = null
    private var workflowsEmptyContainer : RelativeLayout? = null

    /**
     * Throws ClassCastException if the host is a different activity type, and is null once the
     * fragment is detached.
     */
    private val leadInfoActivity: LeadInfoActivity?
        get() = activity as LeadInfoActivity?

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_lead_info, container, false)
    }

    /**
     * Becomes null after detach, which is why the tasks callbacks test it before showing progress
     * or toasts.
     */
    private val applicationContext: Context?
        get() {
        return activity?.applicationContext
    }

    /**
     * Requires the host to be a LeadInfoActivity, because headerWithAuth is read through a
     * non-null assertion.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        rootView = view
        headerWithAuth = leadInfoActivity!!.headerWithAuth
        mProgressView = rootView.findViewById(R.id.progress_view)
        mAnimateView = rootView.findViewById(R.id.animateView)
        // Bound here, before onResume starts the counts chain, which may answer before getLead.
        itemEmailCountView = rootView.findViewById(R.id.emails_count)
        itemSmsCountView = rootView.findViewById(R.id.sms_count)
        itemTasksCountView = rootView.findViewById(R.id.tasksCount)
        noteCountView = rootView.findViewById(R.id.notes_count)
        itemPointsView = rootView.findViewById(R.id.points_count)

        var currentLead = Helper.getCurrentLead()
        // The stored copy stands in until getLead answers, so the counts chain started in onResume
        // has the lead's id even when it reaches the notes first.
        lead = currentLead
        // With no stored lead, nothing is fetched, so setupUI never runs from here and the edit
        // fields stay unbound.
        if(currentLead != null)
            NetworkManager.getLead(currentLead.id) { lead, e->
                if(lead != null){
                    Helper.updateCurrentLead(lead)
                    // Replaces the first entry with the same id in place, by index. If no id
                    // matches, the shared list is left unchanged.
                    var i=0
                    for(l in AppData.sharedInstance().leads){
                        if(l.id == lead.id){
                            AppData.sharedInstance().leads[i] = lead
                            break
                        }
                        i++
                    }
                    // The lambda parameter shadows the field, so this. is needed to store the
                    // fresh lead. setupUI has to run before updatePage, because updatePage
                    // dereferences the views that setupUI binds.
                    this.lead = lead
                    setupUI()
                    updatePage()
                }
                // An error can arrive with or without a lead, so it is checked on its own and only
                // non-empty error lists are shown.
                if(e != null){
                    val errors = e.errors
                    if(errors != null && errors.isNotEmpty()){
                        toast(errors.joinToString())
                    }
                }
            }
    }

    /**
     * Does nothing while detached. Otherwise it rebinds every view and builds a new
     * WorkflowAdapter, which needs this.lead to be non-null. It runs once after getLead answers
     * and again after updatedCallback adds a workflow instance.
     */
    fun setupUI(){

        if(activity == null)
            return

        profilePanel = rootView.findViewById(R.id.profile_panel)
        profileFloatBtn = rootView.findViewById(R.id.profile)
        content = rootView.findViewById(R.id.content)
        nameLayout = rootView.findViewById(R.id.name_layout)
        leadName = rootView.findViewById(R.id.name)
        iconPhone = rootView.findViewById(R.id.icon_phone)
        iconEmail = rootView.findViewById(R.id.icon_email)
        phoneLayout = rootView.findViewById(R.id.phone_layout)
        leadPhone = rootView.findViewById(R.id.phone)
        emailLayout = rootView.findViewById(R.id.email_layout)
        val notesItem = rootView.findViewById<View>(R.id.notes_item)
        leadEmail = rootView.findViewById(R.id.email)
        rootCompany = rootView.findViewById(R.id.company)
        leadState = rootView.findViewById(R.id.state)
        leadCity = rootView.findViewById(R.id.city)
        leadStreet = rootView.findViewById(R.id.street)
        addressItem = rootView.findViewById(R.id.address_item)
        addWorkflow = rootView.findViewById(R.id.add_workflow)
        workflowsEmptyContainer = rootView.findViewById(R.id.workflows_empty_container)
        mProgressView = rootView.findViewById(R.id.progress_view)
        mAnimateView = rootView.findViewById(R.id.animateView)

        rootView.findViewById<LinearLayout>(R.id.emails_task).setOnClickListener {
            val intent = Intent(activity, EmailListActivity::class.java)
            startActivity(intent)
        }
        rootView.findViewById<LinearLayout>(R.id.sms_task).setOnClickListener{
            val intent = Intent(activity, SmsListActivity::class.java)
            startActivity(intent)
        }

        rootView.findViewById<LinearLayout>(R.id.touch_points_task).setOnClickListener{
            val intent = Intent(activity, TouchPointActivity::class.java)
            startActivity(intent)
        }

        // The adapter is seeded with the lead's instance ids, and updatePage later refreshes it
        // through setData.
        workflowAdapter = WorkflowAdapter(activity as LeadInfoActivity, this.lead!!.instance_ids)
        (view!!.findViewById<RecyclerView>(R.id.list_workflow))!!.adapter = workflowAdapter
        workflowAdapter!!.notifyDataSetChanged()
        view!!.findViewById<RecyclerView>(R.id.list_workflow)!!.invalidate()

        updateNoteItem()
        val backBtn = rootView.findViewById<View>(R.id.btn_back)
        val profileBtn = rootView.findViewById<View>(R.id.btn_profile)
        val taskButton = rootView.findViewById<View>(R.id.tasks_item)
        // Both the phone and email icons and their text fields are registered, so tapping either
        // one calls or emails. Calling setOnClickListener again replaces the earlier listener, so
        // repeated setupUI calls do not stack handlers.
        initListeners(leadEmail, leadPhone, iconPhone, iconEmail,addWorkflow,
            mProgressView, backBtn, taskButton, profileBtn, notesItem)
    }

    /**
     * A null notes list leaves the badge as it was. A size of 0 hides the badge but keeps its
     * space (INVISIBLE). For example, 3 notes show "3".
     */
    private fun updateNoteItem(){
        val notes = AppData.sharedInstance().notes

        if(notes != null){
            val size= notes.size
            noteCountView!!.text =  "" + size
            noteCountView!!.visibility = if(size > 0) View.VISIBLE else View.INVISIBLE
        }
    }

    override fun onResume() {
        super.onResume()

        if(leadInfoActivity != null)
            // Registered again on every resume. When a new instance arrives, its id is added to
            // the stored lead and the instance to selectedInstances, which updatePage's
            // live-instance scan reads. The UI is then rebuilt after 100 ms.
            leadInfoActivity!!.updatedCallback = { instance ->
                run {
                    if (instance != null) {
                        var currentLead = Helper.getCurrentLead()
                        currentLead!!.instance_ids?.add(instance.id)
                        AppData.sharedInstance().selectedInstances?.add(instance)

                        rootView.postDelayed({
                            setupUI()
                        }, 100)
                    }
                }
            }
        // On the first resume withAnim is true, so withCache is false and getAllLeads runs as
        // well.
        updatePageAndDownloadData(!withAnim)
    }

    private fun updatePageAndDownloadData(withCache : Boolean){

        // While a chain is running, a second resume starts nothing and the progress view is not
        // shown again.
        if(mAuthTask)
            return
        mAuthTask = true

        Helper.showProgressView(applicationContext,mProgressView, mAnimateView, true)
        // The chain is always started with false, so touch points, SMS, emails and notes all fetch
        // without cache whatever withCache is. withCache here only decides whether getAllLeads
        // runs.
        updateTouchPoints(false)

        if(!withCache){
            NetworkManager.getAllLeads(false, null)
        }
    }

    private fun updateTouchPoints(withCache: Boolean){
        // A null list counts as 0 and hides the badge. For example, 4 touch points show "4". The
        // next step is started only from inside this callback.
        NetworkManager.getAllTouchPoints(withCache) { touchpoints ->
            val count = if(touchpoints != null) touchpoints.size else 0
            itemPointsView?.visibility = if(count > 0) View.VISIBLE else View.INVISIBLE
            itemPointsView?.text = "" +count
            updateSms(withCache)
        }
    }

    private fun updateSms(withCache: Boolean){

        // Works like the touch points step, then hands off to the emails step.
        NetworkManager.getAllSms(withCache) { sms ->
            val count = if(sms != null) sms.size else 0
            itemSmsCountView?.visibility = if(count > 0) View.VISIBLE else View.INVISIBLE
            itemSmsCountView?.text = "" +count
            updateEmails(withCache)
        }
    }

    private fun updateEmails(withCache: Boolean){
        // Works like the touch points step, then hands off to notesFetch, which ends the chain.
        NetworkManager.getAllEmails(withCache) { emails ->
            val count = if(emails != null) emails.size else 0
            itemEmailCountView?.visibility = if(count > 0) View.VISIBLE else View.INVISIBLE
            itemEmailCountView?.text = "" +count
            notesFetch(withCache)
        }
    }

    /**
     * Null views are skipped, because setupUI passes nullable fields.
     */
    private fun initListeners(vararg listeners: View?) {

        for (listener in listeners) {
            listener?.setOnClickListener(clickListener)
        }
    }

    /**
     * Ids not listed here do nothing. The back, tasks, profile and add-workflow taps are handed to
     * the host activity.
     */
    private val clickListener = View.OnClickListener { v ->
        when (v.id) {
            R.id.icon_phone -> onCall(null)
            R.id.icon_email -> onEmail(null)
            R.id.btn_back -> leadInfoActivity?.onBack(null)
            R.id.tasks_item -> leadInfoActivity?.onTask(null)
            R.id.btn_profile -> leadInfoActivity?.onProfile(null)
            R.id.add_workflow ->
                leadInfoActivity!!.onAddWorkflow(null)
            R.id.notes_item ->
                startActivity(Intent(activity, LeadNotesListActivity::class.java))
            R.id.phone -> onCall(null)
            R.id.email -> onEmail(null)
        }
    }

    /**
     * On success with notes, it stores them and passes control to tasksFetch, which then hides the
     * progress view. Any other reply hides the progress view here.
     */
    private fun notesFetch(withCache : Boolean){
        if(leadInfoActivity == null)
        return

        if(!withCache){
        // Without a lead id no request is made.
        val lead= this.lead ?:return

        val service = ServiceGenerator.createService(ServerAPI::class.java)
        val call =service.notesFetch(headerWithAuth,lead.id)

        call.enqueue(object : Callback<AppData> {
            override fun onResponse(call: Call<AppData>, response: Response<AppData>) {
                // Cleared before tasksFetch is called, because tasksFetch returns early while the
                // flag is set.
                mAuthTask = false

                var end = true
                if (response.isSuccessful) {
                    val data =response.body()

                    if (data != null) {
                        if (data.notes != null) {
                            AppData.sharedInstance().notes =data.notes
                            // end is set to false so the progress view stays up until tasksFetch
                            // answers.
                            end = false
                            tasksFetch()
                        }

                    } else {
                        Toast.makeText(applicationContext, "on failure : sign up", Toast.LENGTH_LONG).show()
                    }


                } else {
                    val apiError = ErrorUtils.parseError(response)
                    Toast.makeText(applicationContext, apiError.errors, Toast.LENGTH_LONG).show()
                }

                if (end == true) {
                    Helper.showProgressView(applicationContext, mProgressView, mAnimateView, false)
                }
            }

            override fun onFailure(call: Call<AppData>, t: Throwable) {
                mAuthTask = false

                Helper.showProgressView(applicationContext, mProgressView, mAnimateView, false)
                Toast.makeText(applicationContext, "on failure : $t", Toast.LENGTH_LONG).show()
            }
        })
        }else {
        // On this cached path the page is redrawn from the data already in AppData.
        Helper.showProgressView(applicationContext, mProgressView, mAnimateView, false)
        updatePage()
        }
    }

    /**
     * Sets the busy flag again for its own request. The progress view is hidden as soon as any
     * reply arrives, whatever the outcome.
     */
    private fun tasksFetch() {

        if (mAuthTask)
            return
        mAuthTask = true

        val service = ServiceGenerator.createService(ServerAPI::class.java)
        val call =service.tasksFetch(headerWithAuth,lead!!.id)

        call.enqueue(object : Callback<AppData> {
            override fun onResponse(call: Call<AppData>, response: Response<AppData>) {
                mAuthTask = false

                if(applicationContext != null)
                Helper.showProgressView(applicationContext, mProgressView, mAnimateView, false)

                if (response.isSuccessful) {
                    val data =response.body()

                    if (data != null) {
                        // A null task list keeps the previous AppData tasks and skips the redraw.
                        if(data.tasks != null){
                            AppData.sharedInstance().tasks = data.tasks
                            updatePage()
                        }

                    }  else {
                        if(applicationContext != null)
                        Toast.makeText(applicationContext, "on failure : sign up", Toast.LENGTH_LONG).show()
                    }


                }   else {
                    val apiError = ErrorUtils.parseError(response)
                    if(applicationContext != null)
                    Toast.makeText(applicationContext, apiError.errors, Toast.LENGTH_LONG).show()
                }

            }

            override fun onFailure(call: Call<AppData>, t: Throwable) {
                mAuthTask = false

                if(applicationContext != null) {
                    Helper.showProgressView(applicationContext, mProgressView, mAnimateView, false)
                    Toast.makeText(applicationContext, "on failure : $t", Toast.LENGTH_LONG).show()
                }
            }
        })
    }

    /**
     * Resource and view access throws IllegalStateException once the fragment has detached; the
     * catch below absorbs it. A reply that comes after the view is gone changes nothing.
     */
    private fun updatePage() {
        try {
            if (view == null) return
            // Reads the lead back from Helper, so changes show only after Helper.updateCurrentLead
            // or edits to the stored lead.
            lead = Helper.getCurrentLead()
            val lead = this.lead ?:return
            leadName!!.setText(lead.name)
            leadEmail!!.setText(lead.email)

            // The email row is hidden when the email is null or empty.
            view!!.findViewById<RelativeLayout>(R.id.emailRow).visibility = when (lead.email.isNullOrEmpty()) {
                true -> View.GONE
                false -> View.VISIBLE
            }

            rootCompany!!.setText(lead.company)
            view!!.findViewById<RelativeLayout>(R.id.companyRow).visibility = when (lead.company.isNullOrEmpty()) {
                true -> View.GONE
                false -> View.VISIBLE
            }

            // Each part of the address shows its own layout only when non-empty.
            var stateVisible: Boolean
            leadState!!.setText(lead.state)
            stateVisible = !lead.state.isNullOrEmpty()
            view!!.findViewById<TextInputLayout>(R.id.state_layout)?.setVisibility(stateVisible)

            var cityVisible: Boolean
            leadCity!!.setText(lead.city)
            cityVisible = !lead.city.isNullOrEmpty()
            view!!.findViewById<TextInputLayout>(R.id.city_layout)?.setVisibility(cityVisible)

            var streetVisible: Boolean
            leadStreet!!.setText(lead.street)
            streetVisible = !lead.street.isNullOrEmpty()
            view!!.findViewById<TextInputLayout>(R.id.street_layout)?.setVisibility(streetVisible)

            // The address block is shown if any one part is present. For example, a city with no
            // state or street shows the block with only the city layout.
            val addressItemVisible = stateVisible || cityVisible || streetVisible

            addressItem?.setVisibility(addressItemVisible)
            if(addressItemVisible){
                var image : ImageView = view!!.findViewById(R.id.icon_address)
                image.setOnClickListener {
                    // this.lead is read when the icon is tapped, so the address used is the one
                    // current at that moment.
                    val uri = "http://maps.google.co.in/maps?q=" + this.lead!!.address
                    val intent = Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri))
                    startActivity(intent)
                }
            }


            leadPhone!!.setText(lead.phone)
            // A present number gives a red icon with a grey contour. An absent number makes both
            // white.
            if(lead.phone != null && lead.phone.isNotEmpty()){
                iconPhone!!.icon.contourColor(resources.getColor(R.color.icon_border_grey))
                iconPhone!!.icon.color(resources.getColor(R.color.main_red))
            }else{
                iconPhone!!.icon.contourColor(resources.getColor(R.color.colorWhite))
                iconPhone!!.icon.color(resources.getColor(R.color.colorWhite))
            }


            if (lead.instance_ids != null && lead.instance_ids.size > 0) {
                workflowsEmptyContainer!!.visibility = View.GONE
            }else
                workflowsEmptyContainer!!.visibility = View.VISIBLE


            if (AppData.sharedInstance().tasks != null && !AppData.sharedInstance().tasks.isEmpty()) {
                itemTasksCountView!!.visibility = View.VISIBLE
                itemTasksCountView!!.text = "" + AppData.sharedInstance().tasks.size
            }
            else
                itemTasksCountView!!.visibility = View.INVISIBLE

            // The button is re-enabled first, so it ends up disabled only when the count below
            // fills every accessible workflow.
            addWorkflow!!.isEnabled = true
            addWorkflow!!.alpha = 1.0f

            // Workflows whose accessible_ids include the signed-in user's id.
            val sub = AppData.sharedInstance().workflows.filter {
                it.accessible_ids.contains(
                    AppData.sharedInstance().user.id)
            }

            val cList = mutableListOf<AppData.Instance>()

            // Collects the selected instances attached to this lead that are not archived. An id
            // that matches no selected instance adds nothing.
            for(ins in this.lead!!.instance_ids)
                for (i in AppData.sharedInstance().selectedInstances)
                    if(i.id == ins && !i.archived)
                            cList.add(i)

            // Counts the accessible workflows the lead has a live instance of. With two accessible
            // workflows and one live instance of each, count is 2 and equals sub.size. Two
            // instances of one workflow add 1. With no accessible workflows, 0 == 0 also disables
            // the button.
            var count = 0
            for (i in cList.distinctBy { it.workflow_id }){
            for( s in sub)
                if(i.workflow_id == s.id)
                count += 1
            }

            // every accessible workflow is already attached to this lead
            if(count == sub.size){
                addWorkflow!!.isEnabled = false
                addWorkflow!!.alpha = 0.5f
            }

            // Keeps the workflow list in step with the lead's current instance ids.
            workflowAdapter!!.setData(this.lead!!.instance_ids)
            updateNoteItem()
        }catch (exception: IllegalStateException){
            // fragment is no longer attached
        }finally {
            // Runs even when the update bails out or throws, so later passes no longer animate.
            withAnim = false
        }
    }

    /**
     * Returns ", " when a separator is needed, otherwise an empty string.
     */
    private fun getSeperator(need: Boolean): String {
        if (need)
            return ", "
        return ""
    }

    /**
     * Places the profile panel one panel-height above the top, then slides it back to its original
     * y. The name, phone and email layouts slide in from 50 px to the left, and the icons and
     * content follow. Phone and email fade only to 0.5 alpha when they are empty. Every timing
     * goes through getDuration, so once withAnim is false each step finishes at once.
     */
    private fun animateUI() {

        profilePanel!!.alpha = 1f
        val photoHeight = profilePanel!!.height
        val y = profilePanel!!.y
        profilePanel!!.y = (-photoHeight).toFloat()
        ViewCompat.animate(profilePanel!!)
                .y(y).setDuration(getDuration(600))
                .setStartDelay(getDuration(500)).start()

        animateTransactionAlpha(nameLayout!!, 1f, 600, 300)
        animateTransactionAlpha(phoneLayout!!, (if (isNull(
                        lead!!.phone))
            0.5f
        else
            1f), 650, 300)
        animateTransactionAlpha(emailLayout!!, (if (isNull(
                        lead!!.email))
            0.5f
        else
            1f), 700, 300)

        animateScale(iconPhone!!, 600, 300)
        animateScale(iconEmail!!, 600, 300)

        animateScale(profileFloatBtn!!, 1100, 200)
        animateAlpha(content!!, 1300, 200)

    }

    /**
     * For example, 600 stays 600 while withAnim is true and becomes 0 afterwards.
     */
    private fun getDuration(duration: Long): Long {
        return if (!withAnim) 0 else duration
    }

    /**
     * True for null or "".
     */
    private fun isNull(txt: String?): Boolean {
        return txt == null || txt == ""
    }

    private fun animateAlpha(v: View, delay: Int, duratatoin: Int) {
        ViewCompat.animate(v).alpha(1f)
                .setDuration(getDuration(duratatoin.toLong()))
                .setStartDelay(getDuration(delay.toLong())).start()
    }
    /**
     * Moves the view 50 px left of its current x, then animates it back while fading to the given
     * alpha.
     */
    private fun animateTransactionAlpha(v: View, alpha: Float, delay: Int,
                                        duratatoin: Int) {
        val x = v.x

        v.x = x - 50
        ViewCompat.animate(v).alpha(alpha).x(x)
                .setDuration(getDuration(duratatoin
                .toLong())).setStartDelay(getDuration(delay.toLong())).start()
    }
    /**
     * Animates both scale axes to 1 with a bounce, using the same withAnim-aware timing.
     */
    private fun animateScale(v: View, delay: Int, duratatoin: Int) {

        ViewCompat.animate(v).scaleX(1f).scaleY(1f)
                .setDuration(getDuration(duratatoin.toLong()))
                .setInterpolator(BounceInterpolator())
                .setStartDelay(getDuration(delay.toLong())).start()
    }


    /**
     * The number comes from the phone field, not from the lead object. Without CALL_PHONE
     * permission, this tap only requests it and places no call.
     */
    fun onCall(v: View?) {

        val phone = leadPhone!!.text.toString()
        if (ActivityCompat.checkSelfPermission(applicationContext!!,
                        Manifest.permission.CALL_PHONE)
                != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(activity!!,
                    arrayOf(Manifest.permission.CALL_PHONE),
                    MY_PERMISSIONS_REQUEST_CALL_PHONE)

        } else {
            val callIntent = Intent(Intent.ACTION_CALL)
            callIntent.data = Uri.parse("tel:$phone")
            // When no activity can handle ACTION_CALL, a toast is shown instead of crashing.
            try{
                startActivity(callIntent)
            }catch (e: android.content.ActivityNotFoundException){
                Toast.makeText(applicationContext,"There are no email clients installed.",Toast.LENGTH_SHORT).show();
            }
        }
    }
    /**
     * Hands the recipient and person list to SendEmailActivity through static fields on
     * LeadSelectedActivity, so they must be set before startActivity. It uses Helper's stored lead
     * rather than this.lead.
     */
    fun onEmail(v: View?) {
        val selectedLead = Helper.getCurrentLead()!!
        val recipient: MutableSet<WorkflowSelectedManager.Recipient> = HashSet()
        recipient.add(WorkflowSelectedManager.Recipient(selectedLead.id))
        LeadSelectedActivity.recipients = recipient

        val selectedPersons: MutableList<Person> = java.util.ArrayList()
        selectedPersons.add(Person(selectedLead.name, selectedLead.email, selectedLead.id, selectedLead.phone))
        LeadSelectedActivity.personsList = selectedPersons
        val email = Intent(activity, SendEmailActivity::class.java)
        startActivity(email)
    }

    companion object {
        /**
         * Request code attached to the CALL_PHONE permission request, used to identify it in the
         * permission result.
         */
        private var MY_PERMISSIONS_REQUEST_CALL_PHONE = 1
    }
}
