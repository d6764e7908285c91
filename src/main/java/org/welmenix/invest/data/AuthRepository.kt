package org.welmenix.invest.data

import io.ktor.client.call.body
import io.ktor.client.plugins.auth.Auth
import io.ktor.client.plugins.auth.providers.BearerAuthProvider
import io.ktor.client.plugins.plugin
import io.ktor.client.request.delete
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.welmenix.invest.data.local.AyaDatabase

/** Login, signup, logout and the locally stored session. Logout drops the on-device cache. */
class AuthRepository(
    private val tokenStore: TokenStore,
    private val goTrue: GoTrueApi,
    private val backend: Backend,
    private val db: AyaDatabase,
    private val appScope: CoroutineScope,
) {
    fun isLoggedIn(): Boolean = tokenStore.hasSession()

    /** Email decoded (no verification needed) from the stored access-token JWT. */
    fun email(): String? = runCatching {
        val jwt = tokenStore.access() ?: return null
        val payload = jwt.split(".").getOrNull(1) ?: return null
        val bytes = android.util.Base64.decode(
            payload,
            android.util.Base64.URL_SAFE or android.util.Base64.NO_WRAP or android.util.Base64.NO_PADDING,
        )
        (appJson.parseToJsonElement(String(bytes)) as? JsonObject)?.get("email")?.jsonPrimitive?.content
    }.getOrNull()

    /** Email+password login; stores the returned tokens. */
    suspend fun login(email: String, password: String) {
        val tokens = goTrue.login(email, password)
        tokenStore.save(tokens)
        dropCachedTokens()
    }

    /** Ktor's bearer auth keeps the tokens it loaded first (none, or the last user's); a new or
     * ended session must not go out under them. */
    private fun dropCachedTokens() =
        backend.client.plugin(Auth).providers.filterIsInstance<BearerAuthProvider>().forEach { it.clearToken() }

    /** Self-service signup with an optional invite code. Throws [ApiException] when the server
     * rejects it; on success signs in and keeps the session. */
    suspend fun signup(email: String, password: String, inviteCode: String?) {
        val resp: HttpResponse = backend.client.post(backend.url("api/auth/signup")) {
            contentType(ContentType.Application.Json)
            setBody(SignupBody(email.trim(), password, inviteCode?.trim()?.uppercase()?.takeIf { it.isNotBlank() }))
        }
        // An error page that is no JSON still ends as the ApiException that callers expect.
        val body = runCatching { resp.body<SignupResponse>() }.getOrNull()
        if (!resp.status.isSuccess() || body?.ok != true) throw ApiException(body?.error ?: "")
        login(email, password)
    }

    /** Deletes the account on the server, then logs out. */
    suspend fun deleteAccount() {
        val resp: HttpResponse = backend.client.delete(backend.url("api/account"))
        if (!resp.status.isSuccess()) throw ApiException("")
        logout()
    }

    /** Clear tokens, then clear the cached tables in the background on the app scope. */
    fun logout() {
        tokenStore.clear()
        dropCachedTokens()
        appScope.launch { runCatching { db.clearAllTables() } }
    }
}
