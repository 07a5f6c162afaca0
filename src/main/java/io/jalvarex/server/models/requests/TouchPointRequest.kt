/*
 * Reuses the response-side Touchpoint model as the only touchpoint property of a request.
 */
package io.jalvarex.server.models.requests

import io.jalvarex.server.models.responses.Touchpoint

data class TouchPointRequest(
    val touchpoint: Touchpoint
)
