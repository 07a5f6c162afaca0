/*
 * One SMS log entry; error, cancellation_reason and media_url are typed Any, so readers must cast
 * them before use.
 */
package io.jalvarex.server.models.responses

/**
 * As a data class, its equality and copy cover every field, including the Any-typed ones.
 */
data class SmsLog(
    val id: Int,
    val from: String,
    val to: String,
    val content: String,
    val is_sent: Boolean,
    val error: Any,
    val twilio_sid: String,
    val created_at: String,
    val updated_at: String,
    val direction: String,
    val is_cancelled: Boolean,
    val cancellation_reason: Any,
    val send_after_seconds: Int,
    val media_url: Any,
    val is_automated: Boolean
)
