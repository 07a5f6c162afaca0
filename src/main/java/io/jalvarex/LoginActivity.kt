/*
 * Runs the login screen: it checks the email and password fields, sends a password-grant login
 * request, and on success resets the shared AppData and session state before storing the returned
 * user data with the typed credentials. It then chains three steps: an account fetch, a stage
 * fetch, and afterSignIn, which opens MainActivity. The flag mAuthTask blocks a second submit
 * while the chain runs and drives the progress indicator. Only the login request can leave the
 * user on this screen, because afterSignIn runs whether the later requests succeed or fail. The
 * description text has two colored parts, and tapping it opens the terms page.
 */
package io.jalvarex

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.support.design.widget.TextInputLayout
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.crashlytics.android.Crashlytics
import com.google.gson.JsonObject

import io.fabric.sdk.android.Fabric
import io.jalvarex.screnns.BaseActivity
import io.jalvarex.server.NetworkManager
import io.jalvarex.server.ServerAPI
import io.jalvarex.utility.AppData
import io.jalvarex.utility.Helper
import io.jalvarex.utility.UserData
import io.jalvarex.utility.rest.ErrorUtils
import io.jalvarex.utility.rest.ServiceGenerator

import java.util.HashMap

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import timber.log.Timber

class LoginActivity : BaseActivity() {

    private var emailLayout: TextInputLayout? = null
    private var passwordLayout: TextInputLayout? = null

    private var email: EditText? = null
    private var password: EditText? = null

    private var mAnimateView: ImageView? = null
    /**
     * True from the moment a login is sent until it fails or afterSignIn runs; a login tap is
     * ignored while it is true.
     */
    private var mAuthTask = false

    /**
     * Builds a new builder on each access: the first string in white, a space, then the terms
     * string in the pale_salmon color.
     */
    private val loginDescritption: SpannableStringBuilder
        get() {
            val ssb = SpannableStringBuilder()
            getSpannablePart(ssb, R.string.login_description_first_part, Color.WHITE)
            ssb.append(" ")
            getSpannablePart(ssb, R.string.terms_of_services, resources.getColor(R.color.pale_salmon))
            return ssb
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        // The clear runs before readData, so only what readData loads is present when initialize
        // reads userData.
        AppData.sharedInstance().clear()

        Fabric.with(this, Crashlytics())
        AppData.sharedInstance().readData(this)
        setupUI()
        initialize()
    }

    private fun initialize() {
        when {
            // A saved email takes precedence; emailAfterLogin is used only when the saved email is
            // empty. If both are empty, the field is left as the layout set it.
            AppData.sharedInstance().userData.user_email.isNotEmpty() -> email!!.setText(AppData.sharedInstance().userData.user_email)
            !emailAfterLogin.isNullOrEmpty() -> email!!.setText(emailAfterLogin)
        }
    }

    private fun setupUI() {
        mAnimateView = findViewById(R.id.animateView)
        emailLayout = findViewById(R.id.emailLayout)
        passwordLayout = findViewById(R.id.passwordLayout)
        email = findViewById(R.id.email)
        password = findViewById(R.id.password)

        (findViewById<View>(R.id.btnSignUp)).setOnClickListener { this@LoginActivity.startActivity(Intent(this@LoginActivity, SignUpActivity::class.java)) }

        val txtDescription = findViewById<TextView>(R.id.txt_description)
        txtDescription.movementMethod = LinkMovementMethod.getInstance()
        txtDescription.highlightColor = Color.TRANSPARENT
        txtDescription.setText(loginDescritption, TextView.BufferType.SPANNABLE)
        // The listener is on the whole TextView, so a tap anywhere in the description opens the
        // URL, not just on the colored terms part.
        txtDescription.setOnClickListener {
            val url = "https://app.example/terms"
            var uri = Uri.parse(url)
            if (!url.startsWith("http://") && !url.startsWith("https://")) uri = Uri.parse("http://" + url)
            val intent = Intent(Intent.ACTION_VIEW, uri)
            this@LoginActivity.startActivity(intent)
        }
    }

    /**
     * Appends the resource string with a foreground color span covering its full length, from 0 to
     * length, with span flags 0.
     */
    private fun getSpannablePart(ssb: SpannableStringBuilder, txtRes: Int, txtColor: Int) {
        val txtStr = getString(txtRes)
        val ss = SpannableString(txtStr)
        ss.setSpan(ForegroundColorSpan(txtColor), 0, txtStr.length, 0)
        ssb.append(ss)
    }

    /**
     * Returns true only when both fields are non-empty. Errors are disabled first, so a message
     * from the last attempt disappears. The password is checked only if the email passed, so at
     * most one error shows at a time. For example, if both are empty, only the email error appears
     * and the email field gets focus.
     */
    private fun checkFields(): Boolean {
        // Reset errors.
        emailLayout!!.isErrorEnabled = false
        passwordLayout!!.isErrorEnabled = false

        var cancel = false
        var focusView: View? = null

        // Check for an empty email.
        if (email!!.text.toString().isEmpty()) {
            emailLayout!!.error = getString(R.string.error_field_required)
            focusView = email
            cancel = true
        }

        // Check for an empty password.
        if (!cancel && TextUtils.isEmpty(password!!.text.toString())) {
            passwordLayout!!.error = getString(R.string.error_field_required)
            focusView = password
            cancel = true
        }

        if (cancel && focusView != null) {
            if (focusView.isFocusable)  focusView.requestFocus()
        }

        return !cancel
    }

    /**
     * Resets the flag and hides the progress indicator before switching screens; finish removes
     * login from the back stack.
     */
    private fun afterSignIn() {
        mAuthTask = false
        showProgress(mAuthTask)

        Timber.d("afterSignIn")
        startActivity(Intent(this, MainActivity::class.java))
        this@LoginActivity.finish()
    }

    fun onForgotPassword(view: View) {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/forgot")))
    }

    fun onLoading(view: View) {

    }

    companion object {
        /**
         * This lives in the companion, so a value set here outlives any single LoginActivity
         * instance. initialize reads it as a fallback email.
         */
        var emailAfterLogin: String? = null
    }

    /**
     * Validation runs before the in-flight check, so a tap during a pending login can still show
     * field errors, but it sends nothing.
     */
    fun onLogin(view: View) {
        Helper.hideSoftKeyboard(this@LoginActivity)
        if (!checkFields()) {
            return
        }

        if (mAuthTask) {
            return
        }

        mAuthTask = true
        showProgress(mAuthTask)

        val strEmail = email!!.text.toString()
        val strPassword = password!!.text.toString()

        val api = ServiceGenerator.createService(ServerAPI::class.java)
        val json = JsonObject()
        json.addProperty("grant_type", "password")
        json.addProperty("username", strEmail)
        json.addProperty("password", strPassword)

        val call = api.login(json)
        call.enqueue(object : Callback<UserData> {
            override fun onResponse(call: Call<UserData>, response: Response<UserData>) {
                // The helper, network, AppData and filter state are all cleared before the new
                // user data is stored, so nothing from a previous session remains. The !! throws
                // if a successful response has no body.
                if (response.isSuccessful) {
                    val data = response.body()
                    Helper.clear(this@LoginActivity)
                    NetworkManager.clear()
                    AppData.sharedInstance().clear()
                    AppData.sharedInstance().clearFilter()

                    AppData.sharedInstance().userData = data!!
                    // The typed email and password are attached to the stored user data before
                    // saveUserInfo is called.
                    AppData.sharedInstance().userData.user_email = strEmail
                    AppData.sharedInstance().userData.user_password = strPassword
                    AppData.sharedInstance().saveUserInfo(this@LoginActivity.applicationContext)
                    getUserAccount()
                }
                else {
                    // Resetting the flag here lets the user try again after a rejected login; the
                    // toast shows the message parsed from the error body.
                    mAuthTask = false
                    showProgress(mAuthTask)
                    val errorResponse = ErrorUtils.parseError(response)
                    Toast.makeText(this@LoginActivity, errorResponse.message, Toast.LENGTH_LONG).show()
                }
            }

            override fun onFailure(call: Call<UserData>, t: Throwable) {
                mAuthTask = false
                showProgress(mAuthTask)
                Toast.makeText(this@LoginActivity, "on failure : $t", Toast.LENGTH_LONG ).show()
            }
        })
    }

    private fun getUserAccount() {
        val api = ServiceGenerator.createService(ServerAPI::class.java)
        val call = api.userFetch(headerWithAuth, false)
        call.enqueue(object : Callback<AppData> {
            override fun onResponse(call: Call<AppData>, response: Response<AppData>) {

                if (response.isSuccessful) {
                    val data = response.body()
                    // These fields are copied only when the body has at least one of accounts,
                    // users or user. When they are copied, all four are assigned, so a null one
                    // overwrites the shared value. For example, if accounts is present and users
                    // is null, users becomes null.
                    if (data!= null && (data.accounts != null || data.users != null || data.user != null)) {
                        AppData.sharedInstance().accounts = data.accounts
                        AppData.sharedInstance().users = data.users
                        AppData.sharedInstance().user = data.user
                        AppData.sharedInstance().myWorkflows = data.workflows
                        AppData.sharedInstance().saveTwilioPhone(this@LoginActivity)
                    }
                }
                // Any HTTP response, even an error status, moves on to the stage fetch. A network
                // failure (onFailure) skips the stage fetch and goes straight to afterSignIn.
                stagesFetch()
            }

            override fun onFailure(call: Call<AppData>, t: Throwable) {
                afterSignIn()
            }
        })
    }

    private fun stagesFetch() {
        // The bearer token comes from the access_token stored from the login response in onLogin.
        val tokenHeaderParam = "Bearer " + AppData.sharedInstance().userData.access_token
        val headerParams = HashMap<String, String>()
        headerParams["Accept"] = "application/json"
        headerParams["Content-Type"] = "application/json"
        headerParams["Authorization"] = tokenHeaderParam

        val api = ServiceGenerator.createService(ServerAPI::class.java)
        val call = api.stageFetch(headerParams)
        call.enqueue(object : Callback<AppData> {
            override fun onResponse(call: Call<AppData>, response: Response<AppData>) {

                if (response.isSuccessful) {
                    val data = response.body()
                    if (data != null) {
                        // allStages is replaced only on a successful response with a body;
                        // otherwise it keeps whatever value AppData already holds.
                        AppData.sharedInstance().allStages = data.stages
                    }
                }
                afterSignIn()
            }

            override fun onFailure(call: Call<AppData>, t: Throwable) {
                afterSignIn()
            }
        })
    }

    /**
     * Does the same as the btnSignUp click listener set in setupUI.
     */
    fun onSignUp(view: View) {
        startActivity(Intent(this@LoginActivity, SignUpActivity::class.java))
    }
}
