package online.evdebex.app.data

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns

import androidx.core.content.FileProvider

import com.google.firebase.messaging.FirebaseMessaging

import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap

import kotlin.jvm.internal.Ref.LongRef

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.RequestBody.Companion.toRequestBody

import retrofit2.HttpException
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

/**
 * The app's one way to the server and to the stored sessions. Every API call throws
 * [ApiException]: the HTTP status with the server's [ApiError], or status 0 for an I/O failure.
 */
class HelpdeskRepository(
    private val context: Context,
    private val store: SessionStore,
    private val json: Json,
    val deviceName: String,
) {
    /**
     * SupervisorJob keeps one failed child from cancelling the scope that keeps [state] collected.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /** Loading until the stored sessions are read; the first stored session is the active one. */
    val state: StateFlow<SessionState> =
        SessionStateFlow(store.sessions).stateIn(scope, SharingStarted.Eagerly, SessionState.Loading)

    val theme: Flow<String> = store.theme
    val ticketSort: Flow<String> = store.ticketSort

    suspend fun setTheme(theme: String) = store.setTheme(theme)
    suspend fun setTicketSort(sort: String) = store.setTicketSort(sort)
    fun getServerUrl(): Flow<String> = store.serverUrl

    /** Adds the active session's bearer unless the request names its own. */
    private val client = OkHttpClient.Builder().addInterceptor { chain ->
        val request = chain.request()
        // Read at each request, so after a login or account switch the next call carries the new
        // bearer without rebuilding the client.
        val token = (state.value as? SessionState.SignedIn)?.session?.token
        chain.proceed(
            if (token == null || request.header("Authorization") != null) request
            else request.newBuilder().header("Authorization", "Bearer $token").build(),
        )
    }.build()

    /**
     * Keyed by server address, so a changed address gets its own Retrofit service instead of
     * calling the old base URL.
     */
    private val services = ConcurrentHashMap<String, ApiService>()

    /** The service for the server address stored now; one per address. */
    private suspend fun api(): ApiService = store.serverUrl.first().let { url ->
        services.getOrPut(url) {
            // Retrofit rejects a base URL that does not end in "/", so the stored address has to
            // end with one.
            Retrofit.Builder().baseUrl(url).client(client)
                .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
                .build().create(ApiService::class.java)
        }
    }

    /** Runs [block] off the main thread and turns HTTP and I/O failures into [ApiException]. */
    private suspend fun <T> call(block: suspend ApiService.() -> T): T = withContext(Dispatchers.IO) {
        try {
            api().block()
        } catch (e: HttpException) {
            // A missing or undecodable error body gives an empty ApiError, so the status code
            // still reaches the caller.
            val error = runCatching { json.decodeFromString(ApiError.serializer(), e.response()!!.errorBody()!!.string()) }
            throw ApiException(e.code(), error.getOrElse { ApiError() })
        } catch (e: IOException) {
            // Status 0 marks a call that got no HTTP response at all; the I/O cause is kept.
            throw ApiException(0, ApiError(), e)
        }
    }

    /** A non-success response of a call without body is an error like any other. */
    private fun Response<Unit>.orThrow() {
        // Retrofit does not throw for calls declared to return Response, so this sends their
        // failures through the handler in [call].
        if (!isSuccessful) throw HttpException(this)
    }

    /**
     * The last push token known, so logout can unregister it; null until one is known.
     */
    @Volatile private var pushToken: String? = null

    /** Stores the new session and makes it active. */
    suspend fun login(area: String, email: String, password: String, code: String?, recoveryCode: String?, contactId: Int?) {
        // The store is written only after the call succeeds; a failed login leaves the stored
        // sessions unchanged.
        val response = call { loginResponse(area, email, password, this@HelpdeskRepository, code, recoveryCode, contactId) }
        store.save(response.token, response.account)
    }

    /** The session is removed here even when the server cannot be told. */
    suspend fun logout() {
        // Signed out: there is no session to end.
        val session = (state.value as? SessionState.SignedIn)?.session ?: return
        // Unregistering comes first, while the interceptor still adds this session's bearer; each
        // failure is ignored so logout always goes on.
        pushToken?.let { token -> runCatching { call { unregisterDeviceCall(token).orThrow() } } }
        runCatching { call { logoutCall().orThrow() } }
        // Removed last: the interceptor reads the active session, so removing it first would send
        // the calls above with another session's bearer or none.
        store.remove(session.key)
    }

    suspend fun switchAccount(key: String) = store.activate(key)

    /** The new session has the same key, so it replaces the stored one. */
    suspend fun switchContext(contactId: Int) {
        val response = call { switchContextResponse(contactId) }
        store.save(response.token, response.account)
    }

    suspend fun refreshAccount() = store.updateAccount(call { refreshAccountCall() }.data)

    suspend fun contexts(): List<CustomerContext> = call { loadContexts(this) }.data

    suspend fun requestAccountDeletion(note: String?): Account =
        call { helpdeskRequestAccountDeletion(this, note) }.data.also { store.updateAccount(it) }

    /**
     * Registers [token] (or, when null, Firebase's) for every stored session. Without a token nothing
     * is sent; failures are swallowed: push is not worth an error message.
     */
    suspend fun registerPushToken(token: String? = null) {
        // A failed token fetch returns here without sending anything.
        val value = token ?: runCatching {
            suspendCancellableCoroutine<String?> { FirebaseMessaging.getInstance().token.addOnCompleteListener(PushTokenListener(it)) }
        }.getOrNull() ?: return
        // Kept before sending, so logout can unregister it even when every registration below
        // fails.
        pushToken = value
        // Each session is registered on its own, so one failure does not stop the others.
        for (session in store.sessions.first()) {
            runCatching { call { registerDeviceCall(value, this@HelpdeskRepository, session).orThrow() } }
        }
    }

    suspend fun tickets(query: Map<String, String>): TicketPage = call { ticketsResponse(query) }

    suspend fun ticket(number: String): TicketDetail = call { ticketResponse(number) }.data

    suspend fun reply(number: String, body: String, internal: Boolean, status: String?, attachments: List<Uri>): Message {
        val fields = buildMap {
            // "internal" is sent as "1" or "0"; "status" only when one is given.
            put("body", body); put("internal", if (internal) "1" else "0"); status?.let { put("status", it) }
        }.mapValues { it.value.toRequestBody() }
        return call { helpdeskReply(this, number, fields, this@HelpdeskRepository, attachments) }.data
    }

    suspend fun setStatus(number: String, status: String): TicketDetail = call { helpdeskSetStatus(this, number, status) }.data

    suspend fun setPriority(number: String, priority: String, reason: String?): TicketDetail =
        call { helpdeskSetPriority(this, number, priority, reason) }.data

    suspend fun setAssignee(number: String, userId: Int?): TicketDetail = call { helpdeskSetAssignee(this, number, userId) }.data

    suspend fun setDueDate(number: String, date: String?, time: String?): TicketDetail =
        call { helpdeskSetDueDate(this, number, date, time) }.data

    suspend fun setCollaborators(number: String, userIds: List<Int>): TicketDetail =
        call { helpdeskSetCollaborators(this, number, userIds) }.data

    suspend fun assignees(number: String): List<Ref> = call { loadAssignees(this, number) }.data

    /** Saves the file as cacheDir/attachments/<id>/<name> and returns its FileProvider Uri. */
    suspend fun download(attachment: Attachment): Uri = call {
        // The attachment id in the path keeps files of the same name from different attachments
        // apart.
        val file = File(context.cacheDir, "attachments/${attachment.id}/${attachment.name}")
        file.parentFile?.mkdirs()
        downloadToFile(loadDownloadBody(this, attachment), file)
        // The same authority the camera files of AttachmentPicker use.
        FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
    }

    /** Unsent replies, in memory only, per account and ticket. */
    private val drafts = ConcurrentHashMap<String, Pair<String, Boolean>>()

    /**
     * The key is sessionKey plus "/" and the ticket number, so a customer's contexts, which share
     * a session key, share drafts of a ticket.
     */
    fun draft(account: Account, number: String): Pair<String, Boolean>? = drafts["${sessionKey(account)}/$number"]

    /** Blank public text removes the draft. */
    fun saveDraft(account: Account, number: String, text: String, internal: Boolean) {
        val key = "${sessionKey(account)}/$number"
        // An internal draft is kept even when its text is blank, so the internal choice is not
        // lost.
        if (text.isBlank() && !internal) drafts.remove(key) else drafts[key] = text to internal
    }

    suspend fun contacts(search: String): List<ContactOption> = call { loadContacts(this, search) }.data
    suspend fun agents(search: String): List<AgentOption> = call { loadAgents(this, search) }.data
    suspend fun companies(search: String): List<CompanyOption> = call { loadCompanies(this, search) }.data
    suspend fun queues(companyId: Int?): List<QueueOption> = call { queuesCall(companyId) }.data

    /** Only the values given are sent; an assignee makes the ticket internal. */
    suspend fun createTicket(
        subject: String, body: String, priority: String, queueId: Int?, contactId: Int?, files: List<Uri>,
        dueDate: String?, newContact: NewContact?, dueTime: String?, assignee: AgentOption?,
    ): TicketDetail {
        val fields = buildMap {
            put("subject", subject); put("body", body); put("priority", priority)
            queueId?.let { put("queue_id", "$it") }
            contactId?.let { put("contact_id", "$it") }
            dueDate?.let { put("due_date", it) }
            dueTime?.let { put("due_time", it) }
            // "internal" is sent, as "1", only with an assignee; otherwise the field is left out.
            assignee?.let { put("assignee_id", "${it.id}"); put("internal", "1") }
            newContact?.let {
                put("new_contact[name]", it.name); put("new_contact[email]", it.email); put("new_contact[phone]", it.phone)
                put("new_contact[company_id]", "${it.company.id}"); put("new_contact[invite]", if (it.invite) "1" else "0")
            }
        }.mapValues { it.value.toRequestBody() }
        return call { loadCreateTicket(this, fields, files) }.data
    }

    /** One "files[]" part per Uri, named and sized as the content resolver reports. */
    fun fileParts(files: List<Uri>): List<MultipartBody.Part> = files.map { uri ->
        val resolver = context.contentResolver
        var name = uri.lastPathSegment ?: "file"
        // -1 stands for a size the provider did not report.
        val size = LongRef().apply { element = -1 }
        resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)?.use { c ->
            if (c.moveToFirst()) {
                // A missing column (index -1) or a null value keeps the fallback name and size.
                c.getColumnIndex(OpenableColumns.DISPLAY_NAME).takeIf { it >= 0 }?.let { c.getString(it) }?.let { name = it }
                c.getColumnIndex(OpenableColumns.SIZE).takeIf { it >= 0 && !c.isNull(it) }?.let { size.element = c.getLong(it) }
            }
        }
        // A Uri without a known type is sent as application/octet-stream.
        val type = (resolver.getType(uri) ?: "application/octet-stream").toMediaType()
        MultipartBody.Part.createFormData("files[]", name, FilePartBody(type, size, resolver, uri))
    }

    /** The published release, or null when there is none. */
    suspend fun release(): AppRelease? = call { loadAppRelease(this) }.data

    /** Downloads the release into [file]; true when its SHA-256 matches the release's. */
    suspend fun downloadUpdate(release: AppRelease, file: File, onProgress: (Float) -> Unit): Boolean = call {
        val digest = MessageDigest.getInstance("SHA-256")
        file.parentFile?.mkdirs()
        copyDownloadUpdate(downloadUpdateBody(release), release, file, digest, onProgress)
        // Lowercase hex with two digits per byte; the compare is case-sensitive, so release.sha256
        // must be lowercase hex too.
        digest.digest().joinToString("") { "%02x".format(it) } == release.sha256
    }
}
