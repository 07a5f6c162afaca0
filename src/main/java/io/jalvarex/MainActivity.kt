/*
 * Home screen that links six menu tiles, a profile icon, a logout button and a search field to
 * other screens. onCreate looks up each view, registers this activity as their shared click
 * listener and starts staggered scale-and-fade entrance animations on the tiles. onClick chooses
 * the target screen by view id. A search submitted from the field opens the leads list with the
 * query as an extra, and onResume resets the cached search results held in AppData.
 */
package io.jalvarex

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.support.v4.view.ViewCompat
import android.support.v7.app.AppCompatActivity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import io.jalvarex.screnns.calendar.CalendarActivity
import io.jalvarex.screnns.contactus.ContactUsActivity
import io.jalvarex.screnns.email.SendEmailActivity
import io.jalvarex.screnns.faq.FAQActivity
import io.jalvarex.screnns.leads.LeadsActivity
import io.jalvarex.screnns.profile.MyProfileActivity
import io.jalvarex.screnns.sms.LeadSelectedActivity
import io.jalvarex.screnns.sms.SmsActivity
import io.jalvarex.utility.AppData
import io.jalvarex.utility.Helper

/**
 * This activity is the one click listener for all registered views, and onClick tells them apart
 * by view id. A new tile needs both a setOnClickListener call in onCreate and a matching branch in
 * onClick.
 */
class MainActivity : AppCompatActivity(), View.OnClickListener {

    private lateinit var leadsView: ViewGroup
    private lateinit var smsView: ViewGroup
    private lateinit var calendarView: ViewGroup
    private lateinit var faqsView: ViewGroup
    private lateinit var emailView: ViewGroup
    private lateinit var contactUsView: ViewGroup
    private lateinit var searchView: EditText
    private lateinit var profileImg:View

    /**
     * Timings are in milliseconds. Each tile animates its scale and alpha from START_ANIM_VALUE
     * (0) to END_ANIM_VALUE (1).
     */
    companion object {
        private const val START_ANIM_VALUE = 0f
        private var END_ANIM_VALUE = 1f
        private const val SHOW_DIVIDER_DELAY = 1000L
        private var SHOW_FIRST_BTN_DELAY = 800L
        private var SHOW_BTN_DURATION = 200L
        private const val SHOW_DIVIDER_DURATION = 300L
    }

     override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Each lookup is cast to LinearLayout, so the layout must declare these ids as
        // LinearLayouts or the cast throws ClassCastException in onCreate.
        leadsView = findViewById<View>(R.id.leads_view) as LinearLayout
        leadsView.setOnClickListener(this)
        smsView = findViewById<View>(R.id.sms_view) as LinearLayout
        smsView.setOnClickListener(this)
        calendarView = findViewById<View>(R.id.calendar_view) as LinearLayout
        calendarView.setOnClickListener(this)
        faqsView = findViewById<View>(R.id.fag_view) as LinearLayout
        faqsView.setOnClickListener(this)
        emailView = findViewById<View>(R.id.email_view) as LinearLayout
         emailView.setOnClickListener(this)
        contactUsView = findViewById<View>(R.id.contact_us) as LinearLayout
        contactUsView.setOnClickListener(this)
        faqsView.setOnClickListener(this)

         profileImg=findViewById(R.id.user_ico)
         profileImg.setOnClickListener(this)
        findViewById<ImageView>(R.id.logoutBtn).setOnClickListener(this)
        searchView = findViewById(R.id.searchEt)
        searchView.setOnEditorActionListener(object : TextView.OnEditorActionListener{
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                // Only the Done IME action runs a search. Returning false marks the event as not
                // consumed, so the editor's default handling still takes place.
                if (actionId==EditorInfo.IME_ACTION_DONE){
                    val searchQuery=searchView.text.toString()

                    // An empty query is ignored, so pressing Done on a blank field opens nothing.
                    if (searchQuery.isNotEmpty()) {
                        val intent = Intent(this@MainActivity, LeadsActivity::class.java)
                        intent.putExtra(LeadsActivity.EXTRA_LEADS_SEARCH_QUERY, searchQuery)
                        startActivity(intent)
                    }
                }
                return false
            }
        })

         animateAll()
    }

    /**
     * Delays stagger the tiles in steps, and each animation runs 200 ms. With the 800 ms base,
     * leads starts at 800 ms, calendar and sms at 920 ms, email and faqs at 990 ms, and contact us
     * at 1060 ms.
     */
    private fun animateAll() {
        animateButton(leadsView, SHOW_BTN_DURATION, SHOW_FIRST_BTN_DELAY)
        animateButton(calendarView, SHOW_BTN_DURATION, SHOW_FIRST_BTN_DELAY + 120L)
        animateButton(smsView, SHOW_BTN_DURATION, SHOW_FIRST_BTN_DELAY + 120L)
        animateButton(emailView, SHOW_BTN_DURATION, SHOW_FIRST_BTN_DELAY + 190L)
        animateButton(faqsView, SHOW_BTN_DURATION, SHOW_FIRST_BTN_DELAY + 190L)
        animateButton(contactUsView, SHOW_BTN_DURATION, SHOW_FIRST_BTN_DELAY + 260L)
    }

    private fun animateButton(v: View, duration: Long, delay: Long) {
        // Setting scale and alpha to 0 first keeps each tile hidden during its start delay.
        // Without this, the tile would show at full size and then jump to 0 when its animation
        // begins.
        v.scaleX = START_ANIM_VALUE
        v.scaleY = START_ANIM_VALUE
        v.alpha = START_ANIM_VALUE

        ViewCompat.animate(v)
            .scaleY(END_ANIM_VALUE)
            .scaleX(END_ANIM_VALUE)
            .alpha(END_ANIM_VALUE)
            .setInterpolator(AccelerateDecelerateInterpolator())
            .setDuration(duration)
            .setStartDelay(delay)
            .start()
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.contact_us -> startActivity(Intent(this, ContactUsActivity::class.java))
            R.id.calendar_view -> startActivity(Intent(this, CalendarActivity::class.java))
            R.id.leads_view -> startActivity(Intent(this, LeadsActivity::class.java))
            R.id.fag_view -> startActivity(Intent(this, FAQActivity::class.java))
            // Email and SMS both open through LeadSelectedActivity.getNewInstance, passing the
            // target screen class, title and hint string resources, and a flag. The two branches
            // differ only in these arguments, with the flag true for email and false for SMS.
            R.id.email_view -> startActivity(
                LeadSelectedActivity.getNewInstance(
                    this,
                    SendEmailActivity::class.java,
                    R.string.send_email,
                    R.string.go_to_email_details, true
                )
            )
            R.id.user_ico->startRevealActivity(profileImg,MyProfileActivity::class.java)

            R.id.sms_view -> startActivity(
                LeadSelectedActivity.getNewInstance(
                    this,
                    SmsActivity::class.java,
                    R.string.sms,
                    R.string.go_to_sms_details, false
                )
            )
            R.id.logoutBtn->{
                // The user's email is read before the stored data is cleared below. The safe calls
                // give null when no user data is loaded.
                LoginActivity.emailAfterLogin = AppData.sharedInstance()?.userData?.user_email
                Helper.clear(this)
                AppData.sharedInstance().clear()
                // finish is called before login starts, so this screen does not stay in the back
                // stack behind the login screen.
                finish()
                startActivity(Intent(this, LoginActivity::class.java))
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Each time this screen comes back to the foreground, search results cached from an
        // earlier search are dropped.
        AppData.sharedInstance().searchLeads=null
        AppData.sharedInstance().searchInstances=null
    }
    private fun sendEmail(reciever: String, subject: String, message: String) {

        val intent = Intent(Intent.ACTION_SEND)
        intent.putExtra(Intent.EXTRA_EMAIL, arrayOf(reciever))
        intent.putExtra(Intent.EXTRA_SUBJECT, subject)
        intent.putExtra(Intent.EXTRA_TEXT, message)
        intent.type = "message/rfc822"
        startActivity(Intent.createChooser(intent, "Choose an application to send your mail with"))
    }



     /**
      * Sends the centre of the tapped view, measured in its parent's coordinates, as reveal-origin
      * extras. For example, x=40 and width=60 give revealX=70. overridePendingTransition(0, 0)
      * turns off the default window animation for this start.
      */
     private fun startRevealActivity(v: View, activity: Class<*>) {
        val revealX = (v.x + v.width / 2).toInt()
        val revealY = (v.y + v.height/ 2).toInt()
        val intent = Intent(this, activity)
        intent.putExtra("EXTRA_CIRCULAR_REVEAL_X", revealX)
        intent.putExtra("EXTRA_CIRCULAR_REVEAL_Y", revealY)
        ActivityCompat.startActivity(this, intent, null)
        overridePendingTransition(0, 0)
    }
}
