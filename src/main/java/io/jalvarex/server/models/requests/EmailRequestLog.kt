/*
 * Carries one outgoing email's subject, HTML body, sender and reply-to addresses, and the integer
 * id of the lead it concerns.
 */
package io.jalvarex.server.models.requests

data class EmailRequestLog(
    val subject: String,
    val html: String,
    val from_email: String,
    val reply_to_email: String,
    val lead_id: Int
)
