/*
 * Gson-serialized body that confirms pairing, sending the pair token, a code and the device name.
 */
package com.alnenix.authenticator.data

import com.google.gson.annotations.SerializedName

data class PairConfirmRequest(
    val action: String = "pair_confirm",
    @SerializedName("pair_token") val pairToken: String,
    val code: String,
    @SerializedName("device_name") val deviceName: String
)
