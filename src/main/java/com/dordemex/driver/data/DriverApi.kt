/*
 * Retrofit description of the driver REST API. Each method maps to one path resolved against the
 * base URL, and every call except login and register takes the ready-made Authorization header as
 * its first argument. Results come back as Response wrappers, so callers check isSuccessful and
 * status codes themselves, while network failures surface as IOException. create builds the OkHttp
 * client and Gson converter that all methods of one instance share.
 */
package com.dordemex.driver.data

import java.util.concurrent.TimeUnit
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path

/**
 * API REST do entregador. Chamadas autenticadas recebem o header Authorization
 * já montado ("Bearer <token>") como primeiro argumento.
 */
interface DriverApi {

    @POST("driver/login")
    suspend fun login(@Body body: LoginRequest): Response<LoginResponse>

    /**
     * Multipart form: text fields travel as RequestBody parts under the names given. The three
     * file parts are nullable, and Retrofit leaves out a part whose value is null.
     */
    @Multipart
    @POST("driver/register")
    suspend fun register(
        @Part("name") name: RequestBody,
        @Part("email") email: RequestBody,
        @Part("phone") phone: RequestBody,
        @Part("password") password: RequestBody,
        @Part("password_confirmation") confirm: RequestBody,
        @Part("cpf") cpf: RequestBody,
        @Part("cnh_number") cnh: RequestBody,
        @Part("vehicle_type") vehicleType: RequestBody,
        @Part("vehicle_plate") vehiclePlate: RequestBody,
        @Part("terms_accepted") termsAccepted: RequestBody,
        @Part docPhoto: MultipartBody.Part?,
        @Part selfie: MultipartBody.Part?,
        @Part signature: MultipartBody.Part?,
    ): Response<RegisterResponse>

    /**
     * The same sync call feeds the view model's refresh and the alert service's poll loop.
     */
    @GET("driver/sync")
    suspend fun sync(@Header("Authorization") auth: String): Response<SyncResponse>

    @GET("driver/orders/{id}")
    suspend fun order(@Header("Authorization") auth: String, @Path("id") id: Long): Response<OrderResponse>

    @POST("driver/orders/{id}/accept")
    suspend fun accept(@Header("Authorization") auth: String, @Path("id") id: Long): Response<OrderResponse>

    @POST("driver/orders/{id}/reject")
    suspend fun reject(
        @Header("Authorization") auth: String,
        @Path("id") id: Long,
        @Body body: RejectRequest,
    ): Response<OrderResponse>

    /**
     * Same endpoint as deliverWithSignature, but this variant sends a Gson-serialized JSON body
     * instead of a multipart form.
     */
    @POST("driver/orders/{id}/deliver")
    suspend fun deliver(
        @Header("Authorization") auth: String,
        @Path("id") id: Long,
        @Body body: DeliverRequest,
    ): Response<OrderResponse>

    /** Entrega confirmada pela assinatura do cliente (PNG), sem PIN. */
    @Multipart
    @POST("driver/orders/{id}/deliver")
    suspend fun deliverWithSignature(
        @Header("Authorization") auth: String,
        @Path("id") id: Long,
        @Part signature: MultipartBody.Part,
        @Part("payment_received") paymentReceived: RequestBody,
    ): Response<OrderResponse>

    @Multipart
    @POST("driver/orders/{id}/proof")
    suspend fun uploadProof(
        @Header("Authorization") auth: String,
        @Path("id") id: Long,
        @Part photo: MultipartBody.Part,
    ): Response<ProofResponse>

    @POST("driver/device")
    suspend fun device(@Header("Authorization") auth: String, @Body body: DeviceRequest): Response<Unit>

    @POST("driver/location")
    suspend fun location(@Header("Authorization") auth: String, @Body body: LocationRequest): Response<Unit>

    companion object {
        // Retrofit rejects a base URL whose path does not end in "/", and resolves relative paths
        // such as driver/sync against it.
        fun create(baseUrl: String): DriverApi {
            // Writes get the longest limit: a single write may stall up to 60 s, which leaves room
            // for multipart photo and signature uploads. Connecting is capped at 15 s and each
            // read at 30 s.
            val client = OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .build()
            return Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(DriverApi::class.java)
        }
    }
}
