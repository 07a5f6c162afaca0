/*
 * Holds the list of touchpoints returned by a server response.
 */
package io.jalvarex.server.models.responses

data class TouchPointResponse(
    val touchpoints: List<Touchpoint>
)
