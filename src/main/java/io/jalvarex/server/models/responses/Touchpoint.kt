/*
 * Describes one touchpoint record from the server; field names match the response keys, and
 * nullable fields may be absent.
 */
package io.jalvarex.server.models.responses

data class Touchpoint(
    val id: Int?,
    val label: String?,
    val created_at: String,
    val lead_id: Int,
    val workflow_id: Int,
    val note: String?,
    val of_type: String,
    val remind_after_seconds: Int?,
    val response: String?,
    val user_id: Int,
    val set_reminder:Boolean,
    val hide_lead:Boolean
)
