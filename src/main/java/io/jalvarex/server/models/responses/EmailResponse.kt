/*
 * Gson fills emailLogs from the JSON array keyed email_logs, holding one EmailResponseLog per
 * entry.
 */
package io.jalvarex.server.models.responses

import com.google.gson.annotations.SerializedName

data class EmailResponse(
    @SerializedName("email_logs") val emailLogs: List<EmailResponseLog>
)
