/*
 * Models one document record decoded by kotlinx.serialization from snake_case JSON keys. Every
 * field except id has a default, so missing keys decode as null or false. Two computed properties
 * derive display information from the raw template and source strings instead of storing it.
 */
package org.welmenix.invest.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 系统资料 / 研报. */
@Serializable
data class Document(
    val id: String,
    @SerialName("file_name") val fileName: String? = null,
    @SerialName("mime_type") val mimeType: String? = null,
    @SerialName("byte_size") val byteSize: Long? = null,
    @SerialName("conversation_id") val conversationId: String? = null,
    val source: String? = null,                 // "research" 表示研报
    val status: String? = null,
    val error: String? = null,
    val template: String? = null,
    @SerialName("chat_enabled") val chatEnabled: Boolean = false,
    @SerialName("parse_failed") val parseFailed: Boolean = false,
    @SerialName("created_at") val createdAt: String? = null,
) {
    /**
     * True only for the exact lowercase source "research". The fallback branch of typeLabel
     * applies the same test, so a record with a null or unlisted template and that source gets the
     * report label.
     */
    val isReport: Boolean get() = source == "research"
    /** 类型标签:先按 template 区分,否则按 source 区分报告 / 资料。 */
    val typeLabel: String
        get() = when (template) {
            "standard", "default" -> "深度研究"
            "screen" -> "选股"
            "earnings" -> "季报"
            "industry" -> "行业"
            "panoramic", "custom" -> "深度研究"
            else -> if (source == "research") "报告" else "资料"
        }
}
