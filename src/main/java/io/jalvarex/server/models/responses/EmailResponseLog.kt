/*
 * Holds one email log record read from JSON with Gson. Each @SerializedName maps a snake_case JSON
 * key onto the camelCase property below it. Properties without the annotation, such as id, html,
 * subject and uid, are matched by their own names.
 */
package io.jalvarex.server.models.responses

import com.google.gson.annotations.SerializedName

/**
 * Every timestamp field, such as createdAt or sentAt, stays a raw String with no parsing. The
 * boolean flags are independent values, so no combination of them is checked here.
 */
data class EmailResponseLog(
    val id: Int,
    val html:String,
    @SerializedName("from_email")
    val fromEmail: String,
    @SerializedName("to_email")
    val toEmail: String,
    @SerializedName("reply_to_email")
    val replyToEmail: String,
    val subject: String,
    @SerializedName("send_after_seconds")
    val sendAfterSeconds: Int,
    @SerializedName("is_sent")
    val isSent: Boolean,
    @SerializedName("is_open")
    val isOpen: Boolean,
    @SerializedName("is_unsubscribed")
    val isUnsubscribed: Boolean,
    @SerializedName("created_at")
    val createdAt: String,
    @SerializedName("updated_at")
    val updatedAt: String,
    val uid: String,
    @SerializedName("sent_at")
    val sentAt: String,
    @SerializedName("is_cancelled")
    val isCancelled: Boolean,
    @SerializedName("cancellation_reason")
    val cancellationReason: String,
    @SerializedName("is_delivered")
    val isDelivered: Boolean,
    @SerializedName("delivered_at")
    val deliveredAt: String,
    @SerializedName("open_count")
    val openCount: Int,
    @SerializedName("last_opened_at")
    val lastOpenedAt: String,
    @SerializedName("is_dropped")
    val isDropped: Boolean,
    @SerializedName("drop_reason")
    val dropReason: String,
    @SerializedName("is_bounced")
    val isBounced: Boolean,
    @SerializedName("is_automated")
    val isAutomated: Boolean
)
