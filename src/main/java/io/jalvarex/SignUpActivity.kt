/*
 * Runs the sign-up screen. It first loads the legal document's title and only then binds the form
 * and builds the description text. On submit it checks the fields in a fixed order and posts a
 * nested account and user JSON body. A successful reply that carries a user leads straight into a
 * password-grant login with the same email and password. The mAuthTask flag is shared by both
 * requests; each callback clears it, and a successful login stores the user in AppData before
 * opening LeadsActivity.
 */
package io.jalvarex

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.support.design.widget.TextInputLayout
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.google.gson.JsonObject
import io.jalvarex.screnns.BaseActivity
import io.jalvarex.screnns.EulaActivity
import io.jalvarex.screnns.leads.LeadsActivity
import io.jalvarex.server.NetworkManager
import io.jalvarex.server.ServerAPI
import io.jalvarex.server.models.responses.EuleResponse
import io.jalvarex.utility.AppData
import io.jalvarex.utility.Helper
import io.jalvarex.utility.UserData
import io.jalvarex.utility.rest.ErrorUtils
import io.jalvarex.utility.rest.ServiceGenerator
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SignUpActivity : BaseActivity() {

    /**
     * The view fields stay unset until setupUI runs from the getEula callback, so checkFields and
     * onSignUp rely on that callback having finished first.
     */
    lateinit var mAnimateView: ImageView
    private var nameLayout: TextInputLayout? = null
    private var emailLayout: TextInputLayout? = null
    private var passwordLayout: TextInputLayout? = null
    private var companyLayout: TextInputLayout? = null

    private var name: EditText? = null
    private var email: EditText? = null
    private var password: EditText? = null
    private var company: EditText? = null

    /**
     * True while a sign-up or login request is in flight. onSignUp and onLogin return early while
     * it is set, and every callback resets it before doing anything else.
     */
    private var mAuthTask = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sign_up)

        // The spinner covers the wait for the legal document, because the form views are bound
        // only when getEula calls back.
        showProgress(true)

        NetworkManager.getEula(false) { document: EuleResponse.LegalDocument? ->
            showProgress(false)
            // A null document gives a null title, which getLoginDescritption replaces with the
            // eula string resource.
            setupUI(document?.name)
        }
    }

    private fun setupUI(legatTitle: String?) {
        mAnimateView = findViewById(R.id.animateView)
        nameLayout = findViewById(R.id.nameLayout)
        emailLayout = findViewById(R.id.emailLayout)
        passwordLayout = findViewById(R.id.passwordLayout)
        companyLayout = findViewById(R.id.companyLayout)

        name = findViewById(R.id.name)
        email = findViewById(R.id.email)
        password = findViewById(R.id.password)
        company = findViewById(R.id.company)


        val txt_description = findViewById<TextView>(R.id.txt_description)
        txt_description.text = getLoginDescritption(legatTitle)
        // The link movement method lets the text view take touches, and the transparent highlight
        // keeps a press from tinting it. The whole view opens EulaActivity when clicked.
        txt_description.movementMethod = LinkMovementMethod.getInstance()
        txt_description.highlightColor = Color.TRANSPARENT
        txt_description.setOnClickListener {
            startActivity(Intent(this, EulaActivity::class.java))
        }
    }

    /**
     * Builds the first resource text in black, then a space, then the title in pale_salmon. For
     * example, a null or "" title produces the R.string.eula text as the salmon part.
     */
    private fun getLoginDescritption(legatTitle: String?): SpannableStringBuilder {
        val fullTxt = SpannableStringBuilder()
        getSpannablePart(fullTxt, R.string.signup_description_first_part, Color.BLACK)
        fullTxt.append(" ")

        val part2Txt: String = if (legatTitle == null || legatTitle.isEmpty()) {
            getString(R.string.eula)
        } else {
            legatTitle
        }
        val ss = SpannableString(part2Txt)
        // The span covers the full title, from 0 to its length, with flags 0.
        ss.setSpan(ForegroundColorSpan(resources.getColor(R.color.pale_salmon)), 0, part2Txt.length, 0)
        fullTxt.append(ss)
        return fullTxt
    }

    /**
     * Appends the resource string to fullTxt, coloured across its whole length, so later appends
     * keep their own spans.
     */
    private fun getSpannablePart(fullTxt: SpannableStringBuilder, txtRes: Int, txtColor: Int) {
        val txt = getString(txtRes)
        val part1 = SpannableString(txt)
        part1.setSpan(ForegroundColorSpan(txtColor), 0, txt.length, 0)
        fullTxt.append(part1)
    }

    /**
     * Clears every earlier error, then checks name, email, password length, confirm length,
     * password match and company in that order. After the first failure, cancel skips all later
     * checks, so only one error shows at a time. For example, name "Ann" with an empty email marks
     * only the email field and focuses it.
     */
    private fun checkFields(): Boolean {
        nameLayout!!.isErrorEnabled = false
        emailLayout!!.isErrorEnabled = false
        passwordLayout!!.isErrorEnabled = false
        findViewById<TextInputLayout>(R.id.confirmPasswordLayout)!!.isErrorEnabled = false
        companyLayout!!.isErrorEnabled = false

        var cancel = false
        var focusView: View? = null

        if (name!!.text.toString().isEmpty()) {
            nameLayout!!.error = getString(R.string.error_field_required)
            focusView = name
            cancel = true
        }

        if (!cancel && email!!.text.toString().isEmpty()) {
            emailLayout!!.error = getString(R.string.error_field_required)
            focusView = email
            cancel = true
        }

        val pass = password?.text.toString()

        // Both password fields need at least 6 characters, so "abc12" (5) fails here before the
        // match check runs.
        if (!cancel && pass.length < 6) {
            passwordLayout!!.error = getString(R.string.pass_leng_err)
            focusView = password
            cancel = true
        }
        val passConfirm = findViewById<EditText>(R.id.confirmPassword)!!.text.toString()
        if (!cancel && passConfirm.length < 6) {
            findViewById<TextInputLayout>(R.id.confirmPasswordLayout)!!.error = getString(R.string.pass_leng_err)
            focusView = findViewById(R.id.confirmPassword)
            cancel = true
        }

        // The match check runs only after both lengths pass, so a short confirm entry reports the
        // length error rather than a mismatch.
        if (!cancel && passConfirm != pass) {
            findViewById<TextInputLayout>(R.id.confirmPasswordLayout)!!.error = getString(R.string.confirm_pass_must_be_the_same)
            focusView = findViewById(R.id.confirmPassword)
            cancel = true
        }

        if (!cancel && company!!.text.toString().isEmpty()) {
            companyLayout!!.error = getString(R.string.error_field_required)
            focusView = company
            cancel = true
        }
        // Focus moves only to the single field that failed.
        if (cancel && focusView != null && focusView.isFocusable) {
            focusView.requestFocus()
        }

        return !cancel
    }

    /**
     * The isFirst extra tells LeadsActivity this follows a new sign-up. finish removes this screen
     * from the back stack.
     */
    private fun afterSignIn() {
        val next = Intent(this, LeadsActivity::class.java)
        next.putExtra("isFirst", true)
        startActivity(next)
        finish()
    }

    /**
     * The keyboard is hidden before anything else. Validation runs before the in-flight check, so
     * errors still appear while a request is pending.
     */
    fun onSignUp(view: View) {
        Helper.hideSoftKeyboard(this)
        if (!checkFields()) return
        if (mAuthTask) {
            return
        }

        mAuthTask = true
        showProgress(mAuthTask)

        val strName = name!!.text.toString()
        val strEmail = email!!.text.toString()
        val strPassword = password!!.text.toString()
        val strCompany = company!!.text.toString()

        val api = ServiceGenerator.createService(ServerAPI::class.java)

        // The body has the shape
        // {"account":{"name"},"user":{"email","password","name","company"}}, so the name is sent
        // in both objects.
        val signUpData = JsonObject()
        val jsAccount = JsonObject()
        jsAccount.addProperty("name", strName)
        signUpData.add("account", jsAccount)
        val jsUser = JsonObject()
        jsUser.addProperty("email", strEmail)
        jsUser.addProperty("password", strPassword)
        jsUser.addProperty("name", strName)
        jsUser.addProperty("company", strCompany)

        signUpData.add("user", jsUser)

        val call = api.signUp(signUpData)

        call.enqueue(object : Callback<AppData> {
            override fun onResponse(call: Call<AppData>, response: Response<AppData>) {
                // The flag must be cleared here, otherwise onLogin would see it set and return
                // without logging in.
                mAuthTask = false
                showProgress(mAuthTask)
                if (response.isSuccessful) {
                    val successResponse = response.body()
                    if (successResponse != null) {
                        if (successResponse.user != null) {
                            onLogin(strEmail, strPassword)
                            return
                        }
                    } else {
                        // A successful status with an empty body is parsed as an error, and only
                        // the first message is shown.
                        val error = ErrorUtils.parseErrorWithServerResponse(response)
                        val allErrors = error.errors
                        Toast.makeText(this@SignUpActivity, allErrors.first(), Toast.LENGTH_LONG).show()
                    }
                } else {
                    // A non-success status is parsed by parseError, and its errors value is shown.
                    val error = ErrorUtils.parseError(response)
                    Toast.makeText(this@SignUpActivity, error.errors, Toast.LENGTH_LONG).show()
                }
            }

            // A transport failure resets the flag and the spinner, so the user can submit again.
            override fun onFailure(call: Call<AppData>, t: Throwable) {
                mAuthTask = false
                showProgress(mAuthTask)
                Toast.makeText(this@SignUpActivity, "on failure : $t", Toast.LENGTH_LONG).show()
            }
        })
    }

    /**
     * Runs checkFields again on the same views. The strEmail and strPassword captured from the
     * sign-up are used, so the login matches the data that was sent.
     */
    private fun onLogin(strEmail: String, strPassword: String) {
        if (!checkFields()) return
        if (mAuthTask) {
            return
        }

        mAuthTask = true
        showProgress(mAuthTask)

        val api = ServiceGenerator.createService(ServerAPI::class.java)

        val loginData = JsonObject()
        // The body is a password grant, with the email as the username.
        loginData.addProperty("grant_type", "password")
        loginData.addProperty("username", strEmail)
        loginData.addProperty("password", strPassword)

        val call = api.login(loginData)

        call.enqueue(object : Callback<UserData> {
            override fun onResponse(call: Call<UserData>, response: Response<UserData>) {
                mAuthTask = false
                showProgress(mAuthTask)
                if (response.isSuccessful) {
                    // The response body replaces the shared user data. The email and password are
                    // then added to it before everything is saved with the application context.
                    AppData.sharedInstance().userData = response.body()
                    AppData.sharedInstance().userData.user_email = strEmail
                    AppData.sharedInstance().userData.user_password = strPassword
                    AppData.sharedInstance().saveUserInfo(applicationContext)
                    // Headers built for an earlier user are dropped, as LoginActivity does.
                    NetworkManager.clear()
                    afterSignIn()
                } else {
                    // A failed login shows the parsed error's message instead of its errors.
                    val error = ErrorUtils.parseError(response)
                    Toast.makeText(this@SignUpActivity, error.message, Toast.LENGTH_LONG).show()
                }
            }

            override fun onFailure(call: Call<UserData>, t: Throwable) {
                mAuthTask = false
                showProgress(mAuthTask)
                Toast.makeText(this@SignUpActivity, "on failure : $t", Toast.LENGTH_LONG).show()
            }
        })
    }

    /**
     * Closes this screen and returns to the activity beneath it.
     */
    fun onGoToSignIn(view: View) {
        finish()
    }

    fun onLoading(view: View) {}
}
