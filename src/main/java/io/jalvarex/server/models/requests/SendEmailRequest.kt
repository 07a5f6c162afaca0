/*
 * Wraps a single EmailRequestLog as the only email_log property of a send-email request.
 */
package io.jalvarex.server.models.requests

data class SendEmailRequest(
    val email_log: EmailRequestLog
)
