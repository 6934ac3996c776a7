/*
 * Gson-serialized body with action pair_resend and the pending pair token.
 */
package com.alnenix.authenticator.data

import com.google.gson.annotations.SerializedName

data class PairResendRequest(
    val action: String = "pair_resend",
    @SerializedName("pair_token") val pairToken: String
)
