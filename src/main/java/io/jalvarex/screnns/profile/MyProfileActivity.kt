/*
 * Shows and edits the signed-in user's profile: name, email, new password, timezone and the
 * daily-summary flag. onCreate binds the views, fills the timezone spinner and asks NetworkManager
 * for the current user. The reply is kept in loadUser and copied into the fields, and the views
 * fade in once a progress indicator has shown for at least one second. When the save menu item is
 * tapped, the form is compared with loadUser, and only the fields that differ are put into a fresh
 * User sent to updateProfile, after which the activity finishes. Timezones pass between the
 * spinner, selectedTimeZone and the user as the text after the first space of a GTM_LIST label.
 */
package io.jalvarex.screnns.profile

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.constraint.ConstraintLayout
import android.support.design.widget.TextInputLayout
import android.support.v4.view.ViewCompat
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import io.jalvarex.R
import io.jalvarex.adapter.sms.SpinnerWithHintAdapter
import io.jalvarex.screnns.BaseActivity
import io.jalvarex.server.NetworkManager
import io.jalvarex.server.models.UserModel

class MyProfileActivity : BaseActivity() {

    /**
     * Flips on each failed update. The first failure keeps the screen open and the second one
     * finishes it, so failures alternate between staying and leaving.
     */
    private var firstErr = false

    private var profilePhoto: ImageView? = null
    private var nameTxt: EditText? = null
    private var emailTxt: EditText? = null

    private var nameLayout: TextInputLayout? = null
    private var emailLayout: TextInputLayout? = null
    private var newPasswordLayout: TextInputLayout? = null
    private var confirmPasswordLayout: TextInputLayout? = null

    //timezone
    private var timeZonePicker: Spinner? = null
    private var timeZoneDivider: View? = null

    //daily summeries
    private var dailyTitle: TextView? = null
    private var dailyDescription: TextView? = null
    private var dailySummariesCheckBox: CheckBox? = null
    private var dailySummariesDivider: View? = null

    /**
     * Snapshot of the server user that saving diffs against. It stays null when the fetch returns
     * no user, and saving then shows a toast and finishes without sending anything.
     */
    private var loadUser: UserModel.User? = null

    /**
     * Assigned in initTimeZones, which onCreate calls before anything reads it.
     */
    private lateinit var adapter: SpinnerWithHintAdapter

    /**
     * Stays null until the listener records a selection after its first callback. While it is
     * null, saving never sends a timezone.
     */
    private var selectedTimeZone: String? = null

    /**
     * The first onItemSelected call is skipped, so the selection the spinner reports when it is
     * first set up never counts as a user choice.
     */
    private val gmtTypeSelected = object : AdapterView.OnItemSelectedListener {
        private var firstInit: Boolean = true

        override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, l: Long) {
            if (!firstInit) {
                // Keeps only the text after the first space, for example "(GMT-08:00) Pacific Time
                // (US & Canada)" becomes "Pacific Time (US & Canada)". The position indexes
                // GTM_LIST directly.
                selectedTimeZone = GTM_LIST[position].substringAfter(" ")
            }
            firstInit = false
        }

        override fun onNothingSelected(parent: AdapterView<*>) {

        }
    }

    /**
     * The views are looked up before initTimeZones and fetchUser run, because updateUserData and
     * animateViews dereference them with !!.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_profile)

        val layout = findViewById<ConstraintLayout>(R.id.root_layout)
        configureToolbar(getString(R.string.my_profile))

        profilePhoto = findViewById(R.id.profile_photo)
        nameTxt = findViewById(R.id.nameTxt)
        emailTxt = findViewById(R.id.emailTxt)

        nameLayout = findViewById(R.id.nameLayout)
        emailLayout = findViewById(R.id.emailLayout)
        newPasswordLayout = findViewById(R.id.newPasswordLayout)
        confirmPasswordLayout = findViewById(R.id.confirmPasswordLayout)

        timeZonePicker = findViewById(R.id.time_zone_picker)
        timeZoneDivider = findViewById(R.id.time_zone_divider)

        dailyTitle = findViewById(R.id.title_daily_summaries)
        dailyDescription = findViewById(R.id.daily_summaries_txt)
        dailySummariesDivider = findViewById(R.id.daily_summaries_divider)
        dailySummariesCheckBox = findViewById(R.id.daily_summaries_checkbox)

        nameLayout!!.clearFocus()

        initTimeZones()

        // The progress indicator is hidden again only by the delayed task posted from fetchUser.
        showProgress(true)
        fetchUser()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_profile, menu)
        return true
    }

    /**
     * Returns true for the save item even while the save is still pending. The callback hides
     * progress and closes the screen, and it is never called when password validation fails.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (item.itemId == R.id.action_save) {
            saveChangesBeforeFinished {
                showProgress(false)
                finish()
            }
            true
        } else super.onOptionsItemSelected(item)

    }

    /**
     * Builds an update holding only the fields that differ from loadUser. When nothing differs, it
     * calls back at once without a network request.
     */
    private fun saveChangesBeforeFinished(callback: () -> Unit) {
        if (loadUser != null) {
            var isUserDataChange = false
            val updateUser = UserModel.User()
            var newPass: String? = findViewById<EditText>(R.id.newPasswordTxt)?.text.toString()
            val confirmPass = findViewById<EditText>(R.id.confirmPasswordTxt)?.text.toString()
            // let is inline, so each return inside it leaves saveChangesBeforeFinished itself. The
            // callback is skipped and the screen stays open.
            updateUser.let { user ->
                if ((newPass != null && !newPass.isEmpty()) || (confirmPass != null && !confirmPass.isEmpty())) {

                    // Password checks run only if either field has text. Mismatched fields are
                    // rejected first, then anything shorter than 6 characters, so "abc12" typed
                    // twice fails the length check.
                    if (newPass != confirmPass) {
                        Toast.makeText(this, getString(R.string.confirm_pass_must_be_the_same), Toast.LENGTH_SHORT).show()
                        return
                    } else if (newPass != null && newPass.length < 6) {
                        Toast.makeText(this, getString(R.string.pass_leng_err), Toast.LENGTH_SHORT).show()
                        return
                    }
                    user.password = newPass
                    isUserDataChange = true
                }
                // The field's text is compared with the loaded name. A null stored name and an
                // empty field count as different, so an empty string is sent.
                var nameDataChanged = checkIfDataChange(loadUser!!.name, nameTxt?.text.toString())
                if (nameDataChanged != null) {
                    user.name = nameDataChanged
                    isUserDataChange = true
                }
                val emailDataChanged = checkIfDataChange(loadUser!!.email, emailTxt?.text.toString())
                if (emailDataChanged != null) {
                    user.email = emailDataChanged
                    isUserDataChange = true
                }

                // A chosen timezone equal to the loaded one is not sent, so re-selecting the
                // server value causes no update.
                if ( selectedTimeZone != null && loadUser?.timezone != selectedTimeZone) {
                    user.timezone = selectedTimeZone
                    isUserDataChange = true
                }
                val dailySummariesCheckedChanged = findViewById<CheckBox>(R.id.daily_summaries_checkbox).isChecked
                // The checkbox state is compared with the stored flag as it is. If the stored flag
                // is null, false differs from it and gets sent.
                if (dailySummariesCheckedChanged != loadUser!!.send_daily_summary) {
                    user.send_daily_summary = dailySummariesCheckedChanged
                    isUserDataChange = true
                }

            }

            // The result callback hides progress before anything else. On success it always calls
            // back, and on failure it does so only when firstErr is already set.
            if (isUserDataChange) {
                showProgress(true)
                NetworkManager.updateProfile(updateUser) { success ->
                    showProgress(false)
                    if (!success) {
                        Toast.makeText(this, "server error", Toast.LENGTH_SHORT).show()
                        if (firstErr) {
                            callback()
                        }
                        firstErr = !firstErr
                    } else {
                        callback()
                    }
                }
            } else {
                callback()
            }
        } else {
            // With no loaded user there is nothing to diff against, so the screen closes after the
            // toast.
            Toast.makeText(this, "user on server not found", Toast.LENGTH_SHORT).show()
            callback()
        }
    }

    /**
     * Returns the new text when it differs from old, otherwise null. Callers treat non-null as
     * "changed".
     */
    private fun checkIfDataChange(old: String?, s: String): String? {
        return if (s == old)
            null
        else
            s
    }

    /**
     * Each view's delay grows by ANIM_START_SHIFT in layout order, giving a top-to-bottom cascade.
     * With all three constants at 0, every view reaches full alpha with no delay and no duration.
     */
    internal fun animateViews() {

        animateAlpha(profilePhoto!!, ANIM_START_DELAY + ANIM_START_DURATION, ANIM_START_DURATION / 3)
        animateAlpha(dailySummariesCheckBox!!, ANIM_START_DELAY + ANIM_START_DURATION, ANIM_START_DURATION / 2)

        animateTransactionAlpha(nameLayout!!, ANIM_START_DELAY, ANIM_START_DURATION)
        animateTransactionAlpha(emailLayout!!, ANIM_START_DELAY + ANIM_START_SHIFT, ANIM_START_DURATION)
        animateTransactionAlpha(newPasswordLayout!!, ANIM_START_DELAY + 2 * ANIM_START_SHIFT, ANIM_START_DURATION)
        animateTransactionAlpha(confirmPasswordLayout!!, ANIM_START_DELAY + 3 * ANIM_START_SHIFT, ANIM_START_DURATION)

        animateTransactionAlpha(timeZonePicker!!, ANIM_START_DELAY + 4 * ANIM_START_SHIFT, ANIM_START_DURATION)
        animateTransactionAlpha(timeZoneDivider!!, ANIM_START_DELAY + 5 * ANIM_START_SHIFT, ANIM_START_DURATION)

        animateTransactionAlpha(dailyTitle!!, ANIM_START_DELAY + 6 * ANIM_START_SHIFT, ANIM_START_DURATION)
        animateTransactionAlpha(dailyDescription!!, ANIM_START_DELAY + 7 * ANIM_START_SHIFT, ANIM_START_DURATION)
        animateTransactionAlpha(dailySummariesDivider!!, ANIM_START_DELAY + 8 * ANIM_START_SHIFT, ANIM_START_DURATION)
    }

    private fun animateAlpha(v: View, delay: Int, duration: Int) {
        ViewCompat.animate(v).alpha(1f).setDuration(duration.toLong()).setStartDelay(delay.toLong()).start()
    }

    /**
     * Moves the view 50 px left, then animates it back to its original x while fading to full
     * alpha.
     */
    private fun animateTransactionAlpha(v: View, delay: Int, duratatoin: Int) {
        val x = v.x
        v.x = v.x - 50
        ViewCompat.animate(v).alpha(1f).x(x).setDuration(duratatoin.toLong()).setStartDelay(delay.toLong()).start()
    }

    private fun fetchUser() {

        // The main-thread post waits for whatever remains of one second since loading began. A
        // reply after 300 ms waits 700 ms, and one after 1500 ms gives max(-500, 0) = 0.
        val startLoading = System.currentTimeMillis()
        //fake loading
        val showData = {
            //to show The load animation for 1 second
            val max = Math.max((1000 - (System.currentTimeMillis() - startLoading)).toInt(), 0)
            Handler(Looper.getMainLooper()).postDelayed({
                showProgress(false)
                animateViews()
            }, max.toLong())
        }

        // loadUser is overwritten even when user is null. The views are filled only for a real
        // user, but the fade-in runs either way.
        NetworkManager.getCurrentUser { user ->
            loadUser = user
            if (user != null) {
                updateUserData(user)
            }
            showData()
        }
    }

    /**
     * The name and email fields are set only when the server values are non-null. A null summary
     * flag shows as unchecked.
     */
    private fun updateUserData(user: UserModel.User?) {
        if (user == null) {
            return
        }
        val name = user.name
        val email = user.email
        val isSendDailySummeries = user.send_daily_summary


        if (name != null) {
            nameTxt!!.setText(name)
        }
        if (email != null) {
            emailTxt!!.setText(email)
        }

        dailySummariesCheckBox!!.isChecked = isSendDailySummeries ?: false

        val timeZone = user.timezone
        if (timeZone != null && timeZone.isNotEmpty()) {
            // Selects the first label whose text after the first space equals the stored timezone,
            // so "UTC" matches index 0. If nothing matches, the spinner keeps its current
            // selection.
            for (i in GTM_LIST.indices) {
                val currentItem = GTM_LIST[i]
                if (currentItem.substringAfter(" ") == timeZone) {
                    timeZonePicker?.setSelection(i)
                    timeZonePicker?.invalidate()
                    break
                }
            }
        }
    }

    /**
     * The hint and row layout are passed to SpinnerWithHintAdapter. The listener is attached after
     * the adapter, so its first callback comes from this setup.
     */
    private fun initTimeZones() {
        val spinner = findViewById<Spinner>(R.id.time_zone_picker)
        adapter = SpinnerWithHintAdapter(this,
                GTM_LIST.toList(), R.string.timezone, R.layout.item_spinner_title_big
        )

        spinner.adapter = adapter
        spinner.onItemSelectedListener = gmtTypeSelected
    }


    companion object {
        /**
         * Timing values in milliseconds for animateViews. Changing them from 0 turns on the
         * staggered entrance.
         */
        private const val ANIM_START_DURATION = 0 // Milliseconds
        private const val ANIM_START_DELAY = 0
        private const val ANIM_START_SHIFT = 0


        /**
         * Each label must be "(offset) name" with no space inside the parenthesised offset,
         * because only the text after the first space is stored and matched against the user's
         * timezone.
         */
        internal val GTM_LIST = arrayOf("(GMT+00:00) UTC", "(GMT-11:00) International Date Line West", "(GMT-11:00) Midway Island", "(GMT-11:00) American Samoa", "(GMT-10:00) Hawaii", "(GMT-09:00) Alaska", "(GMT-08:00) Pacific Time (US & Canada)", "(GMT-08:00) Tijuana", "(GMT-07:00) Mountain Time (US & Canada)", "(GMT-07:00) Arizona", "(GMT-07:00) Chihuahua", "(GMT-07:00) Mazatlan", "(GMT-06:00) Central Time (US & Canada)", "(GMT-06:00) Saskatchewan", "(GMT-06:00) Guadalajara", "(GMT-06:00) Mexico City", "(GMT-06:00) Monterrey", "(GMT-06:00) Central America", "(GMT-05:00) Eastern Time (US & Canada)", "(GMT-05:00) Indiana (East)", "(GMT-05:00) Bogota", "(GMT-05:00) Lima", "(GMT-05:00) Quito", "(GMT-04:00) Atlantic Time (Canada)", "(GMT-04:00) Caracas", "(GMT-04:00) La Paz", "(GMT-04:00) Santiago", "(GMT-03:30) Newfoundland", "(GMT-03:00) Brasilia", "(GMT-03:00) Buenos Aires", "(GMT-03:00) Montevideo", "(GMT-04:00) Georgetown", "(GMT-02:00) Mid-Atlantic", "(GMT-01:00) Azores", "(GMT-01:00) Cape Verde Is.", "(GMT-01:00) Dublin", "(GMT+00:00) Edinburgh", "(GMT+00:00) Lisbon", "(GMT+00:00) London", "(GMT+01:00) Casablanca", "(GMT+00:00) Monrovia", "(GMT+01:00) Belgrade", "(GMT+01:00) Budapest", "(GMT+01:00) Ljubljana", "(GMT+01:00) Prague", "(GMT+01:00) Sarajevo", "(GMT+01:00) Skopje", "(GMT+01:00) Warsaw", "(GMT+01:00) Zagreb", "(GMT+01:00) Brussels", "(GMT+01:00) Copenhagen", "(GMT+01:00) Madrid", "(GMT+01:00) Paris", "(GMT+01:00) Amsterdam", "(GMT+01:00) Berlin", "(GMT+01:00) Bern", "(GMT+01:00) Rome", "(GMT+01:00) Stockholm", "(GMT+01:00) Vienna", "(GMT+01:00) West Central Africa", "(GMT+02:00) Bucharest", "(GMT+02:00) Cairo", "(GMT+02:00) Helsinki", "(GMT+02:00) Kyiv", "(GMT+02:00) Riga", "(GMT+02:00) Sofia", "(GMT+02:00) Tallinn", "(GMT+02:00) Vilnius", "(GMT+02:00) Athens", "(GMT+03:00) Istanbul", "(GMT+03:00) Minsk", "(GMT+02:00) Jerusalem", "(GMT+02:00) Harare", "(GMT+02:00) Pretoria", "(GMT+02:00) Kaliningrad", "(GMT+03:00) Moscow", "(GMT+03:00) St. Petersburg", "(GMT+04:00) Volgograd", "(GMT+04:00) Samara", "(GMT+03:00) Kuwait", "(GMT+03:00) Riyadh", "(GMT+03:00) Nairobi", "(GMT+03:00) Baghdad", "(GMT+03:30) Tehran", "(GMT+04:00) Abu Dhabi", "(GMT+04:00) Muscat", "(GMT+04:00) Baku", "(GMT+04:00) Tbilisi", "(GMT+04:00) Yerevan", "(GMT+04:30) Kabul", "(GMT+05:00) Ekaterinburg", "(GMT+05:00) Islamabad", "(GMT+05:00) Karachi", "(GMT+05:00) Tashkent", "(GMT+05:30) Chennai", "(GMT+05:30) Kolkata", "(GMT+05:30) Mumbai", "(GMT+05:30) New Delhi", "(GMT+05:45) Kathmandu", "(GMT+06:00) Astana", "(GMT+06:00) Dhaka", "(GMT+05:30) Sri Jayawardenepura", "(GMT+06:00) Almaty", "(GMT+07:00) Novosibirsk", "(GMT+06:30) Rangoon", "(GMT+07:00) Bangkok", "(GMT+07:00) Hanoi", "(GMT+07:00) Jakarta", "(GMT+07:00) Krasnoyarsk", "(GMT+08:00) Beijing", "(GMT+08:00) Chongqing", "(GMT+08:00) Hong Kong", "(GMT+06:00) Urumqi", "(GMT+08:00) Kuala Lumpur", "(GMT+08:00) Singapore", "(GMT+08:00) Taipei", "(GMT+08:00) Perth", "(GMT+08:00) Irkutsk", "(GMT+08:00) Ulaanbaatar", "(GMT+09:00) Seoul", "(GMT+09:00) Osaka", "(GMT+09:00) Sapporo", "(GMT+09:00) Tokyo", "(GMT+09:00) Yakutsk", "(GMT+09:30) Darwin", "(GMT+09:30) Adelaide", "(GMT+10:00) Canberra", "(GMT+10:00) Melbourne", "(GMT+10:00) Sydney", "(GMT+10:00) Brisbane", "(GMT+10:00) Hobart", "(GMT+10:00) Vladivostok", "(GMT+10:00) Guam", "(GMT+10:00) Port Moresby", "(GMT+11:00) Magadan", "(GMT+11:00) Srednekolymsk", "(GMT+11:00) Solomon Is.", "(GMT+11:00) New Caledonia", "(GMT+12:00) Fiji", "(GMT+12:00) Kamchatka", "(GMT+12:00) Marshall Is.", "(GMT+12:00) Auckland", "(GMT+12:00) Wellington", "(GMT+13:00) Nuku'alofa", "(GMT+13:00) Tokelau Is.", "(GMT+12:45) Chatham Is.", "(GMT+13:00) Samoa")

    }

}
