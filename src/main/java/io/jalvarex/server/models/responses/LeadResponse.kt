/*
 * Groups lists of instances and leads with a meta value that can be reassigned after construction.
 */
package io.jalvarex.server.models.responses

import io.jalvarex.utility.AppData

class LeadResponse(
    val instances: List<AppData.Instance>,
    val leads: List<AppData.Lead>,
    var meta: AppData.Meta
)
