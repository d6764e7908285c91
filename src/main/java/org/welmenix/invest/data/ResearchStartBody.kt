/*
 * Serializable research-start payload; only topic and conversationId lack defaults, so callers
 * must always supply both.
 */
package org.welmenix.invest.data

import kotlinx.serialization.Serializable

/**
 * Omitted fields take their declared defaults when decoded.
 */
@Serializable
data class ResearchStartBody(
    val topic: String,
    val instructions: String? = null,
    val conversationId: String,
    val template: String = "default",
    val provider: String = "claude-agent",
    val sourceDocIds: List<String> = emptyList(),
    val xdigestScope: XdigestScopeBody? = null,
)
