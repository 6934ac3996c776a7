package com.alnenix.authenticator

/**
 * What the screens show. The defaults are an unpaired phone with nothing typed yet.
 */
data class AuthUiState(
    val paired: Boolean = false,
    val unlocked: Boolean = false,
    val busy: Boolean = false,
    val waiting: Boolean = false,
    val account: String = "",
    val secret: String = "",
    val emailCode: String = "",
    val emailCodeSent: Boolean = false,
    val pairToken: String = "",
    val emailHint: String = "",
    val displayName: String = "",
    val userType: String = "",
    val error: String? = null,
    val info: String? = null,
    val lockNonce: Int = 0,
)
