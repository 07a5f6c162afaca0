/*
 * Holds one user record inside a wrapper, with nested link and URL types; every inner field
 * defaults to null, so any subset can be given.
 */
package io.jalvarex.server.models

data class UserModel(
    val user: User
) {
    /**
     * All fields but user_hash are var and may change after construction.
     */
    data class User(
        var account_id: Int? =null,
        var admin: Boolean? = null,
        var api_access_token: String? = null,
        var avatar_url: Any? = null,
        var banned: Boolean? = null,
        var password: String? = null,
        var default_twilio_number: Any? = null,
        var email: String? = null,
        var id: Int? = null,
        var is_notification_enabled: Boolean? = null,
        var is_onboarded: Boolean? = null,
        var last_sign_in_at: String? = null,
        var links: Links?=null,
        var manager: Boolean? = null,
        var name: String? = null,
        var role: String? = null,
        var send_daily_summary: Boolean? = null,
        var status: Any? = null,
        var summary_reports_for_user_ids: Any? = null,
        var timezone: String? = null,
        var uid: String? = null,
        var urls: Urls?=null,
        val user_hash: String? = null,
        var username: String? = null
    ) {
        /**
         * Declares no properties; as a plain class, its instances compare by identity.
         */
        class Urls
        /**
         * Fields lack defaults, so both must be passed, even as null.
         */
        data class Links(
            val refered_instances: String?,
            val workflows: String?
        )
    }
}
