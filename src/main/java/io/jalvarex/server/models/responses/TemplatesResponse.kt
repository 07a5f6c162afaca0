/*
 * Wraps a list of templates; unlike SmsResponse, the list itself is declared non-null.
 */
package io.jalvarex.server.models.responses

class TemplatesResponse(val templates: List<TemplateModel>)
