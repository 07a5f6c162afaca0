/*
 * Wraps one legal_document JSON object; property names match the JSON keys exactly, without
 * annotations.
 */
package io.jalvarex.server.models.responses

data class EuleResponse(
    val legal_document: LegalDocument
) {
    data class LegalDocument(
        val created_at: String,
        val id: String,
        val name: String,
        val parsed_body: String,
        val updated_at: String
    )
}
