/*
 * Wraps backend HTTP endpoints that start research, earnings and digest jobs and that query or
 * delete screen tasks. Each call builds its URL with backend.url, sends it through backend.client
 * and runs ensureOk on the response before decoding the body. Callers get back only the id or task
 * they need. A taskId from startScreen is what screenTask and deleteScreen take later.
 */
package org.welmenix.invest.data

import io.ktor.client.call.body
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType

class ResearchRepository(private val backend: Backend) {

    suspend fun startResearch(
        topic: String,
        conversationId: String,
        instructions: String? = null,
        template: String = "default",
    ): String =
        backend.client.post(backend.url("api/research/start")) {
            contentType(ContentType.Application.Json)
            setBody(ResearchStartBody(topic = topic, instructions = instructions, conversationId = conversationId, template = template))
        }.also { it.ensureOk() }.body<ResearchStartResponse>().id

    suspend fun startEarnings(
        symbol: String,
        conversationId: String,
        compareBasis: String = "qoq_yoy",
        instructions: String? = null,
    ): String =
        backend.client.post(backend.url("api/earnings/start")) {
            contentType(ContentType.Application.Json)
            // Arguments are positional, so their order must match the EarningsStartBody
            // constructor; the fourth slot is always sent as null.
            setBody(EarningsStartBody(symbol, conversationId, compareBasis, null, instructions))
        }.also { it.ensureOk() }.body<EarningsStartResponse>().documentId

    suspend fun startXdigest(scope: XdigestScopeBody, conversationId: String): String =
        backend.client.post(backend.url("api/research/start")) {
            contentType(ContentType.Application.Json)
            // xdigest 经由 research/start 触发：模板为 xdigest，并附带 scope
            setBody(ResearchStartBody(
                topic = "X 动态日报",
                conversationId = conversationId,
                template = "xdigest",
                xdigestScope = scope,
            ))
        }.also { it.ensureOk() }.body<ResearchStartResponse>().id

    suspend fun startScreen(query: String, depth: String = "fast"): String =
        backend.client.post(backend.url("api/screen/start")) {
            contentType(ContentType.Application.Json)
            setBody(ScreenStartBody(query = query, depth = depth))
        }.also { it.ensureOk() }.body<ScreenStartResponse>().taskId

    suspend fun screenTask(taskId: String): ScreenTask =
        backend.client.get(backend.url("api/screen/list?taskId=$taskId")).also { it.ensureOk() }.body<ScreenTaskResponse>().task

    suspend fun screenList(): List<ScreenTask> =
        backend.client.get(backend.url("api/screen/list")).also { it.ensureOk() }.body<ScreenListResponse>().tasks

    suspend fun deleteScreen(taskId: String) {
        // No body is read; ensureOk is the only outcome check.
        backend.client.delete(backend.url("api/screen/list?taskId=$taskId")).ensureOk()
    }
}
