package com.alnenix.authenticator.data

import android.os.Build
import com.google.gson.Gson
import retrofit2.Response

/**
 * Talks to the CRM (pairing via an emailed one-time code, then device-token
 * authenticated calls) and tracks whether this phone is paired. The device
 * token lives in SecureStore.
 */
class AuthRepository(private val store: SecureStore) {

    fun isPaired(): Boolean = store.isPaired
    fun displayName(): String = store.displayName.orEmpty()
    fun userType(): String = store.userType.orEmpty()

    /**
     * Step 1 of pairing: ask the CRM to email a one-time code to [account].
     * The response carries the pairing token the next step needs.
     */
    suspend fun pairStart(account: String, secret: String): Result<ApiResponse> = try {
        // The same trimmed value is sent as both account and username.
        val normalised = account.trim()
        val r = parse(ApiClient.api.pair(
            PairRequest(password = secret, account = normalised, username = normalised, deviceName = deviceLabel())
        ))
        // An ok reply without pending or a pairToken still counts as failure, since pairConfirm
        // needs that token.
        if (!r.ok || !r.pending || r.pairToken.isNullOrBlank()) {
            throw IllegalStateException(r.error ?: "Could not start pairing.")
        }
        Result.success(r)
    } catch (e: Exception) {
        Result.failure(e)
    }

    /**
     * Step 2 of pairing: confirm the emailed code. On success the device is
     * linked and the token is persisted.
     */
    suspend fun pairConfirm(pairToken: String, code: String): Result<ApiResponse> = try {
        val r = parse(ApiClient.api.pairConfirm(
            PairConfirmRequest(pairToken = pairToken, code = code.trim(), deviceName = deviceLabel())
        ))
        if (!r.ok || r.deviceToken.isNullOrBlank()) {
            throw IllegalStateException(r.error ?: "Could not confirm pairing.")
        }
        store.savePair(r.deviceToken, r.displayName, r.userKey, r.userType)
        Result.success(r)
    } catch (e: Exception) {
        Result.failure(e)
    }

    /** Re-send the emailed code for an in-flight pairing attempt. */
    suspend fun pairResend(pairToken: String): Result<ApiResponse> = try {
        val r = parse(ApiClient.api.pairResend(PairResendRequest(pairToken = pairToken)))
        if (!r.ok || !r.pending) {
            throw IllegalStateException(r.error ?: "Could not resend the email code.")
        }
        Result.success(r)
    } catch (e: Exception) {
        Result.failure(e)
    }

    suspend fun ping(): Result<ApiResponse> = authed("ping") { token ->
        ApiClient.api.ping("Bearer $token", TokenRequest("ping", token))
    }

    suspend fun approve(): Result<ApiResponse> = authed("approve") { token ->
        ApiClient.api.approve("Bearer $token", TokenRequest("approve", token))
    }

    suspend fun deny(): Result<ApiResponse> = authed("deny") { token ->
        ApiClient.api.deny("Bearer $token", TokenRequest("deny", token))
    }

    private suspend fun authed(
        action: String,
        call: suspend (String) -> Response<ApiResponse>,
    ): Result<ApiResponse> {
        // When unpaired, this fails without any network call.
        val token = store.deviceToken ?: return Result.failure(IllegalStateException("Not paired."))
        return try {
            val http = call(token)
            val r = parse(http)
            // A 401 or a revoked flag means the CRM no longer knows this device.
            if (http.code() == 401 || r.revoked) {
                // The stored pairing is cleared before throwing, so isPaired is already false when
                // the caller sees the failure.
                store.clear()
                throw IllegalStateException("This phone was unpaired. Pair again.")
            }
            if (!r.ok) throw IllegalStateException(r.error ?: "Could not $action.")
            // The stored name is only overwritten when the CRM sends a non-blank one.
            if (!r.displayName.isNullOrBlank()) store.displayName = r.displayName
            Result.success(r)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    private fun parse(http: Response<ApiResponse>): ApiResponse {
        // A 2xx body is used as is. On an error status the CRM's JSON error body is still parsed,
        // so the caller keeps its error text and revoked flag.
        http.body()?.let { return it }
        val raw = http.errorBody()?.string().orEmpty()
        return try {
            // Blank bodies are never passed to Gson; they map to "Empty response." instead.
            if (raw.isNotBlank()) Gson().fromJson(raw, ApiResponse::class.java)
            else ApiResponse(error = "Empty response.")
        } catch (e: Exception) {
            // An error body that is not valid JSON lands here. Only a 401 gets the re-pair
            // message.
            ApiResponse(
                error = if (http.code() == 401) "Device is not recognised. Pair again."
                        else "Could not reach CRM.",
            )
        }
    }

    /** Forget the local device token. */
    fun unpairLocal() = store.clear()

    private fun deviceLabel(): String {
        // A blank model falls back to "Android phone".
        val model = Build.MODEL?.trim().orEmpty()
        return if (model.isNotEmpty()) "Android $model" else "Android phone"
    }
}
