/*
 * Keeps chat transcripts in a local message table keyed by a scope string and talks to the backend
 * over Ktor for history, sending, polling, uploads, sharing, clearing and stopping. The UI reads
 * through the DAO with observeMessages or cachedMessages, while the refresh methods fetch a remote
 * list and hand it to the DAO's replace for that scope. A document id gives the scope "qa:<id>";
 * otherwise the conversation id is the scope. send returns a task id that the caller then passes
 * to poll or stop, and finished turns are added locally with appendCompleted.
 */
package org.welmenix.invest.data

import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import org.welmenix.invest.data.local.MessageDao
import org.welmenix.invest.data.local.MessageEntity

class ChatRepository(
    private val backend: Backend,
    private val messages: MessageDao,
) {
    /**
     * The document id wins: scopeKey("c1", "d9") gives "qa:d9", and scopeKey("c1", null) gives
     * "c1". This prefix must match the one refreshReportQa writes under, or an observer would
     * watch a scope that never gets rows.
     */
    fun scopeKey(conversationId: String, documentId: String?): String =
        documentId?.let { "qa:$it" } ?: conversationId

    /**
     * Rows are mapped in the order the DAO emits them; position stays in the entity and is not
     * copied into ChatMessage.
     */
    fun observeMessages(scopeKey: String): Flow<List<ChatMessage>> =
        messages.observe(scopeKey).map { rows ->
            rows.map { ChatMessage(id = it.id, role = it.role, content = it.content, createdAt = it.createdAt) }
        }

    /**
     * The remote list is returned unchanged after it is written, so callers get the server's view
     * even if they are not observing.
     */
    suspend fun refreshHistory(conversationId: String): List<ChatMessage> {
        val remote = history(conversationId)
        // Each entity's position is its index in the server list, so the stored order follows the
        // server's order.
        messages.replace(conversationId, remote.toEntities(conversationId))
        return remote
    }

    suspend fun refreshReportQa(documentId: String): List<ChatMessage> {
        val remote = reportQa(documentId)
        // Uses the same "qa:" key that scopeKey builds for a document, so observers of that scope
        // see these rows.
        messages.replace("qa:$documentId", remote.toEntities("qa:$documentId"))
        return remote
    }

    private fun List<ChatMessage>.toEntities(scopeKey: String): List<MessageEntity> =
        mapIndexed { index, message ->
            MessageEntity(
                scopeKey = scopeKey,
                id = message.id,
                role = message.role,
                content = message.content,
                createdAt = message.createdAt,
                position = index,
            )
        }

    /**
     * Gives a one-off read of the same rows that observeMessages streams.
     */
    suspend fun cachedMessages(scopeKey: String): List<ChatMessage> =
        messages.snapshot(scopeKey).map {
            ChatMessage(id = it.id, role = it.role, content = it.content, createdAt = it.createdAt)
        }

    suspend fun appendCompleted(scopeKey: String, pair: List<ChatMessage>) {
        // Positions continue after the rows already stored. With 4 cached rows, a user and
        // assistant pair gets positions 4 and 5.
        val nextPosition = messages.snapshot(scopeKey).size
        messages.upsert(
            pair.mapIndexed { index, message ->
                MessageEntity(
                    scopeKey = scopeKey,
                    id = message.id,
                    role = message.role,
                    content = message.content,
                    createdAt = message.createdAt,
                    position = nextPosition + index,
                )
            }
        )
    }

    /** Full transcript for a conversation. */
    suspend fun history(conversationId: String): List<ChatMessage> =
        backend.client.get(backend.url("api/conversations/$conversationId/messages")) {}
            .also { it.ensureOk() }
            .body<MessagesResponse>().messages

    /** Fires an async report-QA / conversation turn and returns the taskId to poll. */
    suspend fun send(
        conversationId: String,
        text: String,
        documentId: String? = null,
        attachmentDocIds: List<String> = emptyList(),
    ): String =
        backend.client.post(backend.url("api/chat")) {
            contentType(ContentType.Application.Json)
            // One endpoint serves both conversation turns and report QA, and the document and
            // attachment ids travel in the JSON body.
            setBody(ChatSendBody(conversationId, text, documentId, attachmentDocIds))
        }.also { it.ensureOk() }.body<ChatSendResponse>().taskId

    /**
     * Uploads a file to api/documents as a multipart form, together with the
     * conversationId it belongs to.
     */
    suspend fun uploadDocument(
        conversationId: String,
        bytes: ByteArray,
        fileName: String,
        mime: String,
    ): Document {
        // The boundary changes with the current millisecond, and the same string goes into both
        // the header and the body.
        val boundary = "AyaInvestBoundary${System.currentTimeMillis()}"
        val body = buildMultipartBody(boundary, bytes, fileName, mime, conversationId)
        return backend.client.post(backend.url("api/documents")) {
            // The header is set by hand because the body is a raw byte array built here, so the
            // boundary has to be stated explicitly.
            header(HttpHeaders.ContentType, "multipart/form-data; boundary=$boundary")
            setBody(body)
        }.also { it.ensureOk() }.body<UploadResponse>().document
    }

    // Builds the multipart body by hand: a `file` part (binary) plus an optional
    // `conversationId` text field. Double quotes in the file name become single quotes
    // so the header value stays well-formed.
    private fun buildMultipartBody(
        boundary: String,
        bytes: ByteArray,
        fileName: String,
        mime: String,
        conversationId: String?,
    ): ByteArray {
        val out = ByteArrayOutputStream()
        fun text(s: String) = out.write(s.toByteArray(Charsets.UTF_8))
        val safeName = fileName.replace("\"", "'")
        text("--$boundary\r\n")
        text("Content-Disposition: form-data; name=\"file\"; filename=\"$safeName\"\r\n")
        text("Content-Type: $mime\r\n\r\n")
        // The file bytes are written as they are, with no encoding, and the CRLF that follows ends
        // the part.
        out.write(bytes)
        text("\r\n")
        // uploadDocument always passes a non-null id, so this field is always present on that
        // path.
        if (conversationId != null) {
            text("--$boundary\r\n")
            text("Content-Disposition: form-data; name=\"conversationId\"\r\n\r\n")
            text(conversationId)
            text("\r\n")
        }
        // The trailing "--" after the boundary marks the end of the whole form.
        text("--$boundary--\r\n")
        return out.toByteArray()
    }

    /** Prior report-QA messages for a document. */
    suspend fun reportQa(documentId: String): List<ChatMessage> =
        backend.client.get(backend.url("api/reports/qa?documentId=$documentId")) {}
            .also { it.ensureOk() }
            .body<QaResponse>().messages.map {
                // QA rows get their text from content() and supply no createdAt, unlike history.
                ChatMessage(id = it.id, role = it.role, content = it.content())
            }

    /** Polls a chat task. */
    suspend fun poll(taskId: String): ChatPollResponse =
        backend.client.get(backend.url("api/chat/poll?taskId=$taskId")) {}
            .also { it.ensureOk() }.body()

    /** Publishes the conversation and returns the server's share response. */
    suspend fun shareConversation(conversationId: String): ShareResponse =
        backend.client.post(backend.url("api/conversations/share")) {
            contentType(ContentType.Application.Json)
            setBody(ShareConvBody(conversationId))
        }.also { it.ensureOk() }.body()

    suspend fun shareMessage(messageId: String): ShareResponse =
        backend.client.post(backend.url("api/conversations/share-message")) {
            contentType(ContentType.Application.Json)
            setBody(ShareMessageBody(messageId))
        }.also { it.ensureOk() }.body()

    /** Clears the remote conversation thread, then refreshes the local copy, ignoring refresh failures. */
    suspend fun clearConversation(conversationId: String) {
        backend.client.post(backend.url("api/conversations/clear")) {
            contentType(ContentType.Application.Json)
            setBody(ClearConvBody(conversationId))
        }.ensureOk()
        // The refresh rewrites the local rows under the conversation id; if it fails, the clear
        // still counts as done.
        runCatching { refreshHistory(conversationId) }
    }

    /**
     * Takes the task id that send returned and asks the server to stop that task.
     */
    suspend fun stop(taskId: String) {
        backend.client.post(backend.url("api/chat/stop")) {
            contentType(ContentType.Application.Json)
            setBody(ChatStopBody(taskId))
        }.ensureOk()
    }
}
