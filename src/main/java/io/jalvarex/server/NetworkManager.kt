/*
 * Wraps a single Retrofit service for the app's server. Every request is enqueued asynchronously
 * and reports back through a callback, with null or false standing for an error status, a missing
 * body or a transport failure. Several fetchers keep their last successful result behind a
 * WeakReference. Their Boolean return is true when the callback already ran synchronously, either
 * from that cache or with an early null, and false when the answer will arrive later. Lead-scoped
 * fetches read the current lead from Helper, and getAllLeads writes fresh leads and instances into
 * the AppData shared instance. clear drops every cached reference and the auth headers, so the
 * next request rebuilds the headers from the token stored at that moment.
 */
package io.jalvarex.server

import com.google.gson.JsonObject

import io.jalvarex.server.models.UserModel
import io.jalvarex.server.models.requests.EmailRequestLog
import io.jalvarex.server.models.requests.SendEmailRequest
import io.jalvarex.server.models.requests.TouchPointRequest
import io.jalvarex.server.models.responses.EmailResponse
import io.jalvarex.server.models.responses.EmailResponseLog
import io.jalvarex.server.models.responses.EuleResponse
import io.jalvarex.server.models.responses.LeadResponse
import io.jalvarex.server.models.responses.SmsLog
import io.jalvarex.server.models.responses.SmsResponse
import io.jalvarex.server.models.responses.TemplateModel
import io.jalvarex.server.models.responses.TemplatesResponse
import io.jalvarex.server.models.responses.TouchPointResponse
import io.jalvarex.server.models.responses.Touchpoint
import io.jalvarex.utility.AppData
import io.jalvarex.utility.Helper
import io.jalvarex.utility.rest.ErrorUtils
import io.jalvarex.utility.rest.ServerError
import io.jalvarex.utility.rest.ServiceGenerator

import java.lang.ref.WeakReference

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import timber.log.Timber

object NetworkManager {
    /**
     * Most methods share this service, but saveInstance, getInstance and getLead each build their
     * own through ServiceGenerator on every call.
     */
    private val client: ServerAPI = ServiceGenerator.createService(ServerAPI::class.java)

    /**
     * Each cache is a WeakReference, so the garbage collector may clear it whenever nothing else
     * holds the value. A getCached call can therefore still fall through to the network. Each
     * reference is replaced only after a successful response with a non-null value.
     */
    private var leads : WeakReference<LeadResponse>? = null
    private var emailsList : WeakReference<List<EmailResponseLog>>? = null
    private var touchPointsList: WeakReference<List<Touchpoint>>? = null
    private var tasksList: WeakReference<List<AppData.Task>>? = null
    private var euleText: WeakReference<EuleResponse.LegalDocument>? = null
    private var smsList: WeakReference<List<SmsLog>>? = null
    private var currentUser: WeakReference<UserModel.User>? = null
    private var currentUserOldModel: WeakReference<AppData.User>? = null

    /**
     * Resets all eight caches and empties the shared header map. If the map is already empty,
     * getHeaderWithAuth fills it from the current token just before it is cleared, so the map ends
     * empty either way.
     */
    fun clear()
    {
        leads = null
        emailsList = null
        touchPointsList = null
        tasksList = null
        euleText = null
        smsList = null
        currentUser = null
        currentUserOldModel = null
        getHeaderWithAuth().clear()
    }

    /**
     * Built once and then reused, so a changed access token is not picked up until clear empties
     * the map. Callers receive this live mutable map, so any entry a caller adds or removes
     * affects every later request that uses it.
     */
    private val headerWithAuth: MutableMap<String, String> = mutableMapOf()

    internal fun getHeaderWithAuth() : MutableMap<String, String>
    {
        // Filled only when empty. For example, a token "abc" yields Authorization "Bearer abc"
        // alongside the JSON Accept and Content-Type entries.
        if(headerWithAuth.isEmpty()) {
            val authorizationKey =
                "Bearer " + AppData.sharedInstance().userData.access_token
            headerWithAuth["Accept"] = "application/json"
            headerWithAuth["Content-Type"] = "application/json"
            headerWithAuth["Authorization"] = authorizationKey
        }

        return headerWithAuth
    }

    /**
     * Returns true only when a cached user was handed to the callback synchronously. Otherwise it
     * enqueues a request and returns false. The callback then gets null on an error status, a
     * missing user in the body, or a transport failure.
     */
    fun getCurrentUser(getCached : Boolean = false, callback : (UserModel.User?) -> Unit) : Boolean
    {
        if(getCached)
        {
            currentUser?.get()?.let {
                callback.invoke(it)
                return true
            }
        }
        client.getCurrentUser(getHeaderWithAuth(), false).enqueue(object : Callback<UserModel> {
            override fun onResponse(call: Call<UserModel>, response: Response<UserModel>) {
                if (response.isSuccessful) {
                    val result = response.body()?.user

                    result?.let {
                        // Only a non-null user replaces the cache, so an empty body leaves any
                        // earlier cached user in place even though the callback receives null.
                        currentUser = WeakReference(it)
                    }

                    callback(result)
                } else callback(null)
            }
            override fun onFailure(call: Call<UserModel>, t: Throwable) {
                callback(null)
            }
        })

        return false
    }

    /**
     * Same pattern as getCurrentUser but through userFetch and the AppData.User model. It is
     * cached in its own reference, so refreshing one user model never refreshes the other.
     */
    fun getCurrentUserOldModel(getCached : Boolean = false, callback : (AppData.User?) -> Unit) : Boolean
    {
        if(getCached)
        {
            currentUserOldModel?.get()?.let {
                callback.invoke(it)
                return true
            }
        }
        client.userFetch(getHeaderWithAuth(), false).enqueue(object : Callback<AppData> {
            override fun onResponse(call: Call<AppData>, response: Response<AppData>) {
                if (response.isSuccessful) {
                    val result = response.body()?.user

                    result?.let {
                        currentUserOldModel = WeakReference(it)
                    }

                    callback(result)
                } else callback(null)
            }
            override fun onFailure(call: Call<AppData>, t: Throwable) {
                callback(null)
            }
        })

        return false
    }

    /**
     * Wraps the five fields in EmailRequestLog inside SendEmailRequest. Success reports (true,
     * null). An error status reports the first error parsed from the server response. A transport
     * failure reports the throwable's message, which may be null.
     */
    fun sendEmail(subject: String, html: String, fromEmail: String, replyToEmail: String, leadId: Int, callback: (Boolean, String?) -> Unit)
    {
        client.sendEmail(getHeaderWithAuth(), SendEmailRequest(EmailRequestLog(subject, html, fromEmail, replyToEmail, leadId))).enqueue(object : Callback<Any> {
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                if (response.isSuccessful) {
                    callback(true, null)
                } else {
                    callback(false, ErrorUtils.parseErrorWithServerResponse(response).errors.first())
                }
            }
            override fun onFailure(call: Call<Any>, t: Throwable) {
                callback(false, t.message)
            }
        })
    }

    /**
     * The callback is optional. Whether the call creates or edits is decided only by touchPointID:
     * null or 0 creates a touchpoint, while 12 edits touchpoint 12.
     */
    fun setTouchPoint(touchPointID : Int?, lead_id: Int, workflow_id: Int, created_at: String, label: String?, of_type: String, response: String?, remind_after_seconds: Int, note: String?, userID: Int, callback: ((Boolean, String?) -> Unit)?)
    {
        // The body always carries a null id and false for the last two flags. When editing, the id
        // travels only as the first argument of editTouchPoint.
        val touchpoint = Touchpoint(null, label, created_at, lead_id, workflow_id, note, of_type, remind_after_seconds, response, userID, false, false)
        val touchRequest = TouchPointRequest(touchpoint)

        // A positive id edits an existing touchpoint, otherwise a new one is created
        val call = if(touchPointID != null && touchPointID > 0) client.editTouchPoint(touchPointID, getHeaderWithAuth(), touchRequest)
        else client.setTouchPoint(getHeaderWithAuth(), touchRequest)

        call.enqueue(object : Callback<Any> {
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                // parseError runs for every response, successful or not, so the callback always
                // receives whatever message ErrorUtils extracts alongside the success flag.
                callback?.invoke(response.isSuccessful, ErrorUtils.parseError(response).message)
            }
            override fun onFailure(call: Call<Any>, t: Throwable) {
                callback?.invoke(false, t.localizedMessage.toString())
            }
        })
    }

    /**
     * Unlike the other fetchers, this does not check isSuccessful and uses any body Retrofit
     * produced. Since Retrofit leaves body() null for error statuses, those reach the callback as
     * null and leave AppData untouched.
     */
    fun getAllLeads(getCached : Boolean = false, callback: ((LeadResponse?) -> Unit)?) : Boolean
    {
        if(getCached)
        {
            leads?.get()?.let {
                callback?.invoke(it)
                return true
            }
        }
        val headers = getHeaderWithAuth()
        val params = HashMap<String, Any>()


        with(client) {
            leadFetch(headers, params).enqueue(object : Callback<LeadResponse> {
                override fun onResponse(call: Call<LeadResponse>, response: Response<LeadResponse>) {
                    val results = response.body()

                    results?.let {
                        // The current lead is captured before the lists are replaced so that its
                        // id can be searched for in the new data. If that id is no longer present,
                        // indexOfFirst sets selectedLeadIndex to -1.
                        val current = Helper.getCurrentLead()
                        // Copies into new ArrayLists, so later changes to the AppData lists do not
                        // alter the cached LeadResponse lists.
                        AppData.sharedInstance().leads = ArrayList(it.leads)
                        AppData.sharedInstance().instances = ArrayList(it.instances)
                        // The open lead stays selected at its place in the new list.
                        if (current != null)
                            AppData.sharedInstance().selectedLeadIndex = AppData.sharedInstance().selectedLeads.indexOfFirst { l -> l.id == current.id }
                        leads = WeakReference(it)
                    }

                    callback?.invoke(results)
                }

                override fun onFailure(call: Call<LeadResponse>, t: Throwable) {
                    callback?.invoke(null)
                }
            })
        }

        return false
    }

    /**
     * Uses the leadFetch overload that takes a search term. Results are neither cached nor written
     * to AppData, so the shared lead lists still reflect the last getAllLeads.
     */
    fun searchLeads(search : String, callback: ((LeadResponse?) -> Unit)?)
    {
        val headers = getHeaderWithAuth()
        val params = HashMap<String, Any>()

        with(client) {
            leadFetch(search, headers, params).enqueue(object : Callback<LeadResponse> {
                override fun onResponse(call: Call<LeadResponse>, response: Response<LeadResponse>) {
                    val results = response.body()

                    callback?.invoke(results)
                }

                override fun onFailure(call: Call<LeadResponse>, t: Throwable) {
                    callback?.invoke(null)
                }
            })
        }
    }

    /**
     * Not cached. The callback gets null on transport failure, and also on an error status because
     * the body is then null.
     */
    fun getAllTemplates(callback: (List<TemplateModel>?) -> Unit)
    {
        val headers = getHeaderWithAuth()

        with(client) {
            templatesFetch(headers).enqueue(object : Callback<TemplatesResponse> {
                override fun onResponse(call: Call<TemplatesResponse>, response: Response<TemplatesResponse>) {
                    val results = response.body()
                    callback(results?.templates)
                }

                override fun onFailure(call: Call<TemplatesResponse>, t: Throwable) {
                    callback(null)
                }
            })
        }
    }

    /**
     * Returns true in two cases: a cached list was delivered, or no current lead exists and the
     * callback already got null. The single cached list is not tied to the lead it came from, so a
     * getCached call after switching leads can return the previous lead's SMS.
     */
    fun getAllSms(getCached : Boolean = false, callback: (List<SmsLog>?) -> Unit) : Boolean
    {
        if(getCached)
        {
            smsList?.get()?.let {
                callback(it)
                return true
            }
        }
        val leadId = Helper.getCurrentLead()?.id

        if (leadId != null) {
            val headers = getHeaderWithAuth()

            with(client) {
                getSms(leadId, headers).enqueue(object : Callback<SmsResponse> {
                    override fun onResponse(call: Call<SmsResponse>, response: Response<SmsResponse>) {
                        if (response.isSuccessful) {
                            val results = response.body()
                            // The cache is set only when the body contains a list. A successful
                            // response without sms_logs still calls back with null.
                            results?.sms_logs?.let {list -> smsList = WeakReference(list)}
                            callback(results?.sms_logs)
                        }
                        else callback(null)
                    }

                    override fun onFailure(call: Call<SmsResponse>, t: Throwable) {
                        callback(null)
                    }
                })
            }
        }
        else
        {
            callback(null)
            return true
        }

        return false
    }

    /**
     * Mirrors getAllSms for email logs: the same true returns, the same single cache not tied to a
     * lead, and null on an error status, a missing body or a failure.
     */
    fun getAllEmails(getCached : Boolean = false, callback: (List<EmailResponseLog>?) -> Unit) : Boolean
    {
        if(getCached)
        {
            emailsList?.get()?.let {
                callback(it)
                return true
            }
        }
        val leadId = Helper.getCurrentLead()?.id

        if (leadId != null) {
            val headers = getHeaderWithAuth()

            with(client) {
                getEmails(leadId, headers).enqueue(object : Callback<EmailResponse> {
                    override fun onResponse(call: Call<EmailResponse>, response: Response<EmailResponse>) {
                        if (response.isSuccessful) {
                            val results = response.body()
                            results?.emailLogs?.let {emails -> emailsList = WeakReference(emails)}
                            callback(results?.emailLogs)
                        }
                        else callback(null)
                    }

                    override fun onFailure(call: Call<EmailResponse>, t: Throwable) {
                        callback(null)
                    }
                })
            }
        }
        else
        {
            callback(null)
            return true
        }

        return false
    }

    /**
     * Sends only favorited and archived, for example {"lead":{"favorited":true,"archived":false}}.
     * Other fields of the lead are not sent. The response body is ignored and neither AppData nor
     * the leads cache is updated.
     */
    fun updateLead(lead : AppData.Lead, callback: (Boolean) -> Unit)
    {
        val headers = getHeaderWithAuth()
        val params = JsonObject()
        val toUpdate = JsonObject().apply {
            addProperty("favorited", lead.favorited)
            addProperty("archived", lead.archived)
        }
        params.add("lead", toUpdate)

        with(client) {
            leadUpdate(lead.id, headers, params).enqueue(object : Callback<AppData> {
                override fun onResponse(call: Call<AppData>, response: Response<AppData>) {
                    callback(response.isSuccessful)
                }

                override fun onFailure(call: Call<AppData>, t: Throwable) {
                    callback(false)
                }
            })
        }
    }

    /**
     * First resolves the current user's id, from the cache when present or else through a fetch.
     * Only then does it send the profile. The callback gets false when no user or id is available.
     */
    fun updateProfile(user : UserModel.User, callback: (Boolean) -> Unit)
    {
        getCurrentUser(true, {
            it?.id?.let { id ->
                val authorizationKey = "Bearer " + AppData.sharedInstance().userData.access_token
                // Builds a separate header map with the same three entries rather than the shared
                // one, so this request reads the token at call time even if the shared map holds
                // an older one.
                val headerParams: MutableMap<String, String> = HashMap()
                headerParams["Accept"] = "application/json"
                headerParams["Content-Type"] = "application/json"
                headerParams["Authorization"] = authorizationKey

                with(client) {
                    updateProfile(id, headerParams, UserModel(user)).enqueue(object : Callback<AppData> {
                        override fun onResponse(call: Call<AppData>, response: Response<AppData>) {
                            callback(response.isSuccessful)
                        }

                        override fun onFailure(call: Call<AppData>, t: Throwable) {
                            callback(false)
                        }
                    })
                }
            } ?: run {
                callback(false)
            }
        })
    }

    /**
     * assignedId defaults to -1, meaning unassigned. A dealValue above 0 is sent as deal_value.
     */
    fun saveInstance(leadId : Int, workflowId: Int, assignedId : Int = -1, callback: (AppData.Instance?, ServerError?) -> Unit, dealValue: Float = 0f)
    {
        // assigned_to_id is sent only when above 0, so 0 also counts as unassigned. A dealValue of
        // 0 or less is omitted. For example, saveInstance(5, 2, callback = cb) sends
        // {"instance":{"lead_id":5,"workflow_id":2}}. Because callback is not the last parameter,
        // Kotlin does not allow it as a trailing lambda, so callers must pass it positionally or
        // by name.
        val toSave = JsonObject().apply {
            addProperty("lead_id", leadId)
            addProperty("workflow_id", workflowId)
            if(dealValue > 0)
                addProperty("deal_value", dealValue)

            if(assignedId>0)
                addProperty("assigned_to_id", assignedId)
        }

        val params = JsonObject()
        params.add("instance", toSave)

        val service = ServiceGenerator.createService(ServerAPI::class.java)
        service.instanceCreate(getHeaderWithAuth(), params).enqueue(object : Callback<AppData> {
            override fun onResponse(call: Call<AppData>, response: Response<AppData>) {
                if (response.isSuccessful)
                    callback(response.body()?.instance, null)
                else
                    callback(null, ErrorUtils.parseErrorWithServerResponse(response))
            }

            override fun onFailure(call: Call<AppData>, throwable: Throwable) {
                // A transport failure is wrapped as a ServerError built from throwable.toString(),
                // which includes the exception class as well as its message.
                callback(null, ServerError(throwable.toString()))
            }
        })
    }

    /**
     * Looks up the instance by lead id. A successful response whose body lacks an instance reaches
     * the callback as (null, null), so callers cannot rely on a non-null error to detect that
     * case.
     */
    fun getInstance(leadId : Int, callback: (AppData.Instance?, ServerError?) -> Unit)
    {
        val service = ServiceGenerator.createService(ServerAPI::class.java)
        service.getInstance(leadId, getHeaderWithAuth()).enqueue(object : Callback<AppData> {
            override fun onResponse(call: Call<AppData>, response: Response<AppData>) {
                if (response.isSuccessful)
                    callback(response.body()?.instance, null)
                else
                    callback(null, ErrorUtils.parseErrorWithServerResponse(response))
            }

            override fun onFailure(call: Call<AppData>, throwable: Throwable) {
                callback(null, ServerError(throwable.toString()))
            }
        })
    }

    /**
     * Same shape as getInstance but returns the body's lead field. Neither the leads cache nor
     * AppData is updated.
     */
    fun getLead(leadId : Int, callback: (AppData.Lead?, ServerError?) -> Unit)
    {
        val service = ServiceGenerator.createService(ServerAPI::class.java)
        service.getLead(leadId, getHeaderWithAuth()).enqueue(object : Callback<AppData> {
            override fun onResponse(call: Call<AppData>, response: Response<AppData>) {
                if (response.isSuccessful)
                    callback(response.body()?.lead, null)
                else
                    callback(null, ErrorUtils.parseErrorWithServerResponse(response))
            }

            override fun onFailure(call: Call<AppData>, throwable: Throwable) {
                callback(null, ServerError(throwable.toString()))
            }
        })
    }

    fun saveLead(
        email: String, company: String, name: String, phone: String, callback: (AppData.Lead?, ServerError?) -> Unit) {
        // All four fields are always sent, including empty strings, nested under the "lead" key.
        val toSave = JsonObject().apply {
            addProperty("email", email)
            addProperty("phone", phone)
            addProperty("name", name)
            addProperty("company", company)
        }

        val params = JsonObject()
        params.add("lead", toSave)

        client.leadCreate(getHeaderWithAuth(), params).enqueue(object : Callback<AppData> {
            override fun onResponse(call: Call<AppData>, response: Response<AppData>) {
                if (response.isSuccessful) {
                    val result = response.body()?.lead
                    callback(result, null)
                }
                else
                {
                    // Logs the HTTP status code before the parsed server error is handed to the
                    // callback.
                    Timber.tag("onSave").d("isSuccessful false, result ${response.code()}")
                    callback(null, ErrorUtils.parseErrorWithServerResponse(response))
                }
            }

            override fun onFailure(call: Call<AppData>, throwable: Throwable) {
                // something went completely south (like no internet connection)
                Timber.tag("onSave").d("isSuccessful false, result ${call.request().body.toString()}")
                callback(null, ServerError(throwable.toString()))
            }
        })
    }

    /**
     * Chains two asynchronous steps: the current user, cached if possible, supplies the id, and
     * only then are tasks requested for that id. It returns false whenever the cache misses, even
     * if the user came from cache, because the task list always arrives later.
     */
    fun getTasks(getCached: Boolean = false, callback: (List<AppData.Task>?) -> Unit) : Boolean {
        if(getCached)
        {
            tasksList?.get()?.let {
                callback(it)
                return true
            }
        }
        getCurrentUser(true, { user ->
            val headers = getHeaderWithAuth()
            // Without a user there are no tasks to ask for.
            val userId = user?.id ?: return@getCurrentUser callback(null)

            with(client) {
                getTask(headers, userId).enqueue(object : Callback<AppData> {
                    override fun onResponse(call: Call<AppData>, response: Response<AppData>) {
                        if (response.isSuccessful) {
                            val resultList = response.body()?.tasks
                            // Only a non-null task list replaces the cache. An empty list is
                            // cached and delivered like any other.
                            resultList?.let { tasksList = WeakReference(resultList)}
                            callback(resultList)
                        } else callback(null)
                    }

                    override fun onFailure(call: Call<AppData>, t: Throwable) {
                        callback(null)
                    }
                })
            }
        })

        return false
    }

    /**
     * Unlike getAllSms and getAllEmails, a missing current lead does not produce a null callback.
     * The method throws NullPointerException synchronously, so callers must ensure a lead is
     * selected before a non-cached call.
     */
    fun getAllTouchPoints(getCached: Boolean = false, callback: (List<Touchpoint>?) -> Unit) : Boolean
    {
        if(getCached)
        {
            touchPointsList?.get()?.let {
                callback(it)
                return true
            }
        }
        val id =  Helper.getCurrentLead()?.id ?: throw NullPointerException()
        val headers = getHeaderWithAuth()

        with(client) {
            getTouchPoints(id, headers).enqueue(object : Callback<TouchPointResponse> {
                override fun onResponse(call: Call<TouchPointResponse>, response: Response<TouchPointResponse>) {
                    if (response.isSuccessful) {
                        val results = response.body()
                        results?.touchpoints?.let { list -> touchPointsList = WeakReference(list)}
                        callback(results?.touchpoints)
                    }
                    else callback(null)
                }

                override fun onFailure(call: Call<TouchPointResponse>, t: Throwable) {
                    callback(null)
                }
            })
        }

        return false
    }

    /**
     * The only request here sent without the auth header map. The legal document is cached like
     * the other results and returned synchronously with true when still held.
     */
    fun getEula(getCached: Boolean = false, callback: (EuleResponse.LegalDocument?) -> Unit): Boolean {
        if (getCached) {
            euleText?.get()?.let {
                callback(it)
                return true
            }
        }
        with(client) {
            getEula().enqueue(object : Callback<EuleResponse> {
                override fun onResponse(call: Call<EuleResponse>, response: Response<EuleResponse>) {
                    if (response.isSuccessful) {
                        val results = response.body()?.legal_document
                        results?.let { eula -> euleText = WeakReference(eula) }
                        callback(results)
                    } else callback(null)
                }

                override fun onFailure(call: Call<EuleResponse>, t: Throwable) {
                    callback(null)
                }
            })
        }
        return false
    }

}
