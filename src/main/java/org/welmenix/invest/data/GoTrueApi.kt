package org.welmenix.invest.data

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Client of the GoTrue sign-in service: the password grant (login) and the refresh-token grant.
 * A refused grant throws [ApiException] with a message the login screen can show.
 */
class GoTrueApi {
    private val client = HttpClient(OkHttp) {
        install(ContentNegotiation) { json(appJson) }
        expectSuccess = false
    }

    suspend fun login(email: String, password: String): TokenResponse =
        token("password", PasswordGrant(email, password))

    suspend fun refresh(refreshToken: String): TokenResponse =
        token("refresh_token", RefreshGrant(refreshToken))

    private suspend inline fun <reified B : Any> token(grantType: String, body: B): TokenResponse {
        val response = client.post(Hosts.map("https://auth.invest.example/auth/v1/token?grant_type=$grantType")) {
            contentType(ContentType.Application.Json)
            setBody(body)
        }
        if (!response.status.isSuccess()) {
            val error = runCatching {
                appJson.decodeFromString<JsonObject>(response.bodyAsText())["error"]?.jsonPrimitive?.content
            }.getOrNull()
            throw ApiException(if (error == "invalid_grant") "邮箱或密码错误" else "登录失败（${response.status.value}）")
        }
        return response.body()
    }
}
