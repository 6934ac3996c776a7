package com.alnenix.authenticator.data

import okhttp3.OkHttpClient
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST

/**
 * The CRM's authenticator endpoint. Every body carries its own action, so all calls post to the
 * one address: the app's default, or the system property crm.url where a run sets it.
 */
object ApiClient {
    private const val DEFAULT_URL = "https://crm.example.com/authenticator/"

    interface Api {
        @POST(".") suspend fun pair(@Body body: PairRequest): Response<ApiResponse>
        @POST(".") suspend fun pairConfirm(@Body body: PairConfirmRequest): Response<ApiResponse>
        @POST(".") suspend fun pairResend(@Body body: PairResendRequest): Response<ApiResponse>
        @POST(".") suspend fun ping(@Header("Authorization") auth: String, @Body body: TokenRequest): Response<ApiResponse>
        @POST(".") suspend fun approve(@Header("Authorization") auth: String, @Body body: TokenRequest): Response<ApiResponse>
        @POST(".") suspend fun deny(@Header("Authorization") auth: String, @Body body: TokenRequest): Response<ApiResponse>
    }

    private val http = OkHttpClient()
    private var built: Pair<String, Api>? = null

    /** Rebuilt only when the address setting has changed since the last call. */
    val api: Api
        @Synchronized get() {
            val url = System.getProperty("crm.url") ?: DEFAULT_URL
            built?.let { (u, a) -> if (u == url) return a }
            return Retrofit.Builder().baseUrl(url).client(http)
                .addConverterFactory(GsonConverterFactory.create()).build()
                .create(Api::class.java).also { built = url to it }
        }
}
