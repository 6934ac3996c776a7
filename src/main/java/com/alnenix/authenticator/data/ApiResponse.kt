package com.alnenix.authenticator.data

import com.google.gson.annotations.SerializedName

/**
 * Gson body of every CRM reply; a field the CRM leaves out keeps its default.
 */
data class ApiResponse(
    val ok: Boolean = false,
    val pending: Boolean = false,
    val revoked: Boolean = false,
    val waiting: Boolean = false,
    @SerializedName("pair_token") val pairToken: String? = null,
    @SerializedName("device_token") val deviceToken: String? = null,
    @SerializedName("display_name") val displayName: String? = null,
    @SerializedName("user_key") val userKey: String? = null,
    @SerializedName("user_type") val userType: String? = null,
    @SerializedName("email_hint") val emailHint: String? = null,
    val error: String? = null
)
