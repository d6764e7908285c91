/*
 * A chat message; an "assistant" role with non-empty text gets a share action.
 */
package org.welmenix.invest.ui.chat

data class UiMessage(val id: String, val role: String, val text: String)
