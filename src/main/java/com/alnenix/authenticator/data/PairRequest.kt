/*
 * Gson-serialized body that starts pairing for an account and device, with login type auto and
 * optional username and password.
 */
package com.alnenix.authenticator.data

import com.google.gson.annotations.SerializedName

data class PairRequest(
    val action: String = "pair",
    @SerializedName("login_type") val loginType: String = "auto",
    val account: String,
    val username: String? = null,
    val password: String? = null,
    @SerializedName("device_name") val deviceName: String
)
