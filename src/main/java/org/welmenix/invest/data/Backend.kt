package org.welmenix.invest.data

import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.auth.Auth
import io.ktor.client.plugins.auth.providers.BearerTokens
import io.ktor.client.plugins.auth.providers.bearer
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.http.Url
import io.ktor.serialization.kotlinx.json.json

/** Authenticated Ktor client + URL helper for the portfolio backend. Tokens are sent up front
 * only to the backend host; refresh goes through [GoTrueApi]. */
class Backend(
    private val tokenStore: TokenStore,
    private val goTrue: GoTrueApi,
) {
    private val apiHost = Url("https://invest.example/").host

    val client: HttpClient = HttpClient(OkHttp) {
        install(ContentNegotiation) { json(appJson) }
        install(Auth) {
            bearer {
                loadTokens { tokenStore.access()?.let { BearerTokens(it, tokenStore.refresh() ?: "") } }
                refreshTokens {
                    val rt = tokenStore.refresh() ?: return@refreshTokens null
                    val fresh = runCatching { goTrue.refresh(rt) }.getOrNull()
                    if (fresh == null) {
                        tokenStore.clear() // refresh failed → drop the session
                        null
                    } else {
                        tokenStore.save(fresh)
                        BearerTokens(fresh.accessToken, fresh.refreshToken)
                    }
                }
                sendWithoutRequest { Hosts.hostOf(it.url.build()) == apiHost }
            }
        }
        expectSuccess = false // map non-2xx ourselves via ApiException
    }

    fun url(path: String): String = Hosts.map("https://invest.example/".trimEnd('/') + "/" + path.trimStart('/'))
}
