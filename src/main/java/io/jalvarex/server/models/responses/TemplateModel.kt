/*
 * Describes one template with every field nullable, including id, so readers must handle null on
 * each value they use.
 */
package io.jalvarex.server.models.responses

/**
 * It keeps body and plain_body side by side, so both forms can be read from one instance.
 */
data class TemplateModel(
    val id: Int?,
    val subject: String?,
    val body: String?,
    val plain_body: String?,
    val send_from_email: String?,
    val reply_to_email: String?,
    val account_id: Int?,
    val user_id: Int?,
    val created_at: String?,
    val updated_at: String?,
    val name: String?,
    val template_folder_id: Int?,
    val is_archived: Boolean?,
    val of_type: String?,
    val folder_name: String?,
    val media_url: String?
)
