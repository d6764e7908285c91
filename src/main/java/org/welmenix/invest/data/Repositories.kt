/*
 * Throws ApiException for any non-2xx response, with its message taken from the body's "error"
 * field except on 401.
 */
package org.welmenix.invest.data

import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * 共用工具：非 2xx 时从响应体解析 {"error": "..."}，统一抛 ApiException；401 给通用提示。
 */
internal suspend fun HttpResponse.ensureOk() {
    if (status.isSuccess()) return
    val raw = try {
        bodyAsText()
    } catch (_: Throwable) { "" }
    // An unreadable or non-JSON body gives null, so an empty 500 reads "请求失败（500）".
    val msg = try {
        appJson.decodeFromString<JsonObject>(raw)["error"]
            ?.jsonPrimitive?.content
    } catch (_: Throwable) { null }
    throw ApiException(
        when {
            // This is checked first, so a 401 ignores any server message.
            status.value == 401 -> "登录已过期，请重新登录"
            msg.isNullOrBlank() -> "请求失败（${status.value}）"
            else -> msg
        }
    )
}
