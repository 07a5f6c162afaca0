/*
 * Shows fetched SMS messages and a button to write a new one, using the same fetch, map and
 * adapter swap as the email list. The button stores the current lead in LeadSelectedActivity's
 * static recipients and personsList, then starts SmsActivity with a lead type extra.
 */
package io.jalvarex.screnns.email.list

import android.content.Intent
import android.os.Bundle
import io.jalvarex.R
import io.jalvarex.adapter.sms.Person
import io.jalvarex.screnns.BaseActivity
import io.jalvarex.screnns.sms.LeadSelectedActivity
import io.jalvarex.screnns.sms.SmsActivity
import io.jalvarex.screnns.sms.WorkflowSelectedManager
import io.jalvarex.server.NetworkManager
import io.jalvarex.utility.Helper
import io.jalvarex.utility.setVisibility
import kotlinx.android.synthetic.main.activity_sms_list.*

class SmsListActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sms_list)
        configureDefaultToolbar(resources.getString(R.string.sms).toUpperCase())
        // An empty adapter is installed first, and the fetch callback replaces it.
        emailsList.adapter = SmsListAdapter(listOf())
        setSupportActionBar(toolbar)
        addNewSms.setOnClickListener {
            val intent = Intent(this, SmsActivity::class.java)
            intent.putExtra(SmsActivity.EXTRA_SELECTED_LEAD_TYPE, 3)
            // This throws if there is no current lead when the button is tapped.
            val lead = Helper.getCurrentLead()!!
            LeadSelectedActivity.recipients = mutableSetOf(WorkflowSelectedManager.Recipient(lead.id))
            LeadSelectedActivity.personsList = mutableListOf(Person(lead.name, lead.email, lead.id, lead.phone))
            startActivity(intent)
        }
        NetworkManager.getAllSms(true) {
            // A null result leaves the empty list and the label unchanged.
            if (it != null) {
                val list = it.map { log ->
                    SmsListAdapter.SmSItem(
                        log.from, log.to, log.content, log.is_sent, log.created_at, log.updated_at
                    )
                }
                emptyLabel.setVisibility(list.isEmpty())
                val adapter = SmsListAdapter(list)
                emailsList.adapter = adapter
                adapter.notifyDataSetChanged()
            }
        }
    }


}
