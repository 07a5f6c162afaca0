/*
 * Shows a list of fetched emails and offers a shortcut to write a new one. onCreate installs an
 * empty EmailsListAdapter, then calls NetworkManager.getAllEmails. Its callback maps each log into
 * an EmailItem with times formatted by Helper, installs a new adapter and toggles the empty label.
 * The add menu action stores the current lead in LeadSelectedActivity's static recipients and
 * personsList, then starts SendEmailActivity, so those values are set before that screen opens.
 */
package io.jalvarex.screnns.email.list

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import io.jalvarex.R
import io.jalvarex.adapter.sms.Person
import io.jalvarex.screnns.BaseActivity
import io.jalvarex.screnns.email.SendEmailActivity
import io.jalvarex.screnns.sms.LeadSelectedActivity
import io.jalvarex.screnns.sms.WorkflowSelectedManager
import io.jalvarex.server.NetworkManager
import io.jalvarex.utility.Helper
import io.jalvarex.utility.setVisibility
import kotlinx.android.synthetic.main.activity_email_list.*

class EmailListActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_email_list)
        configureDefaultToolbar(resources.getString(R.string.email).toUpperCase())
        // An empty adapter keeps the list attached until the fetch result arrives and replaces it.
        emailsList.adapter = EmailsListAdapter(listOf())
        setSupportActionBar(toolbar)
        NetworkManager.getAllEmails(true) {
            // A null result leaves the empty adapter and the empty label as they were.
            if (it != null) {
                val list = it.map { log ->
                    EmailsListAdapter.EmailItem(
                        log.subject, log.isCancelled, log.cancellationReason, log.isDelivered,
                        Helper.humanRedeableTime(log.deliveredAt), Helper.humanRedeableTime(log.sentAt),
                        log.openCount, Helper.humanRedeableTime(log.lastOpenedAt)
                    )
                }
                val adapter = EmailsListAdapter(list)
                // The label is shown only when the mapped list has no entries.
                emailEmptyLabel.setVisibility(list.isEmpty())
                emailsList.adapter = adapter
                adapter.notifyDataSetChanged()
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_plus_list, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (item.itemId == R.id.action_add) {
            // This throws if Helper has no current lead, so the action requires that one is set.
            val lead = Helper.getCurrentLead()!!
            LeadSelectedActivity.recipients = hashSetOf(WorkflowSelectedManager.Recipient(lead.id))
            LeadSelectedActivity.personsList = arrayListOf(
                Person(lead.name, lead.email, lead.id, lead.phone)
            )
            startActivity(Intent(this, SendEmailActivity::class.java))
            true
        } else {
            super.onOptionsItemSelected(item)
        }

    }

}
