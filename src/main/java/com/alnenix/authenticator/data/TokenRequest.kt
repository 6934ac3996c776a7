/*
 * Gson-serialized body sending a caller-chosen action with the stored device token.
 */
package com.alnenix.authenticator.data

import com.google.gson.annotations.SerializedName

data class TokenRequest(
    val action: String,
    @SerializedName("device_token") val deviceToken: String
)
