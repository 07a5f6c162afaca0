package io.jalvarex.screnns.leads

/**
 * Sort options for the leads list, held as field-name strings.
 */
const val LEADS_SORT_BY_CREATED = "created_at"
const val LEADS_SORT_LAST_TOUCHED = "updated_at"
const val LEADS_SORT_NAME = "name"
