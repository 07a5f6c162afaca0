/*
 * Wraps a nullable list of SMS logs, so a null list and an empty list are two distinct states.
 */
package io.jalvarex.server.models.responses

data class SmsResponse(
    val sms_logs: List<SmsLog>?
)
