/*
 * Declares the app's REST endpoints as suspend functions that Retrofit turns into HTTP calls.
 * Calls that return a decoded envelope give back the parsed body and throw on a non-2xx status.
 * Calls typed Response<Unit> hand the status back to the caller instead. Multipart uploads take
 * text fields as a name-to-RequestBody map and attachments as a list of parts.
 */
package online.evdebex.app.data

import kotlinx.serialization.json.JsonObject
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.HTTP
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.PartMap
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.QueryMap
import retrofit2.http.Streaming
import retrofit2.http.Url

/** Retrofit surface of the REST API used by the mobile app. */
interface ApiService {
    @POST("auth/login")
    suspend fun login(@Body request: LoginRequest): LoginResponse

    /** Tell the server to drop the session tied to the bearer we send. */
    @POST("auth/logout")
    suspend fun logout(): Response<Unit>

    @GET("auth/contexts")
    suspend fun contexts(): ContextsEnvelope

    /**
     * Returns the same LoginResponse shape as login.
     */
    @POST("auth/switch")
    suspend fun switchContext(@Body request: SwitchRequest): LoginResponse

    @GET("auth/me")
    suspend fun me(): AccountEnvelope

    /** Self-service erasure request. */
    @POST("account/deletion-request")
    suspend fun requestDeletion(@Body body: DeletionRequest): AccountEnvelope

    /**
     * A null search is dropped from the URL by Retrofit, so the request asks for the unfiltered
     * list; the same holds for the other nullable query parameters.
     */
    @GET("agents")
    suspend fun agents(@Query("search") search: String? = null): AgentsEnvelope

    @GET("contacts")
    suspend fun contacts(@Query("search") search: String? = null): ContactPage

    @GET("companies")
    suspend fun companies(@Query("search") search: String? = null): CompanyList

    @GET("queues")
    suspend fun queues(@Query("company_id") companyId: Int? = null): QueueList

    /** Who `number`'s ticket could be assigned to. */
    @GET("tickets/{number}/assignees")
    suspend fun assignees(@Path("number") number: String): RefList

    /**
     * Each map entry becomes one URL-encoded query parameter, so callers choose which filters are
     * sent.
     */
    @GET("tickets")
    suspend fun tickets(@QueryMap query: Map<String, String>): TicketPage

    @GET("tickets/{number}")
    suspend fun ticket(@Path("number") number: String): TicketDetailEnvelope

    @Multipart
    @POST("tickets/{number}/messages")
    suspend fun reply(
        @Path("number") number: String,
        @PartMap fields: Map<String, @JvmSuppressWildcards RequestBody>,
        @Part files: List<MultipartBody.Part>,
    ): MessageEnvelope

    @Multipart
    @POST("tickets")
    suspend fun createTicket(
        @PartMap fields: Map<String, @JvmSuppressWildcards RequestBody>,
        @Part files: List<MultipartBody.Part>,
    ): TicketDetailEnvelope

    @POST("devices")
    suspend fun registerDevice(
        @Body device: DeviceRequest,
        /** Explicit bearer for this call; null sends no such header. */
        @Header("Authorization") auth: String? = null,
    ): Response<Unit>

    @HTTP(method = "DELETE", path = "devices", hasBody = true)
    suspend fun unregisterDevice(@Body device: DeviceTokenRequest): Response<Unit>

    /**
     * Sends a raw JSON object, so only the keys the caller puts in it reach the server.
     */
    @PATCH("tickets/{number}")
    suspend fun updateTicket(
        @Path("number") number: String,
        @Body changes: JsonObject,
    ): TicketDetailEnvelope

    /** Latest published release. */
    @GET("app/android")
    suspend fun appRelease(): AppReleaseEnvelope

    /** Stream the body of the file at [url]. */
    @Streaming
    @GET
    suspend fun download(@Url url: String): ResponseBody
}
