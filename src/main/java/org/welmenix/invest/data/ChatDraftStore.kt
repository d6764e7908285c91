/*
 * Persists one ChatDraft per scope key as a string encoded with appJson in private shared
 * preferences. updatePartial reads the stored draft and then rewrites it, so save must run first
 * for partial updates to take effect.
 */
package org.welmenix.invest.data

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit

class ChatDraftStore(context: Context) {
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences("aya_chat", Context.MODE_PRIVATE)

    operator fun get(scopeKey: String): ChatDraft? {
        val raw = prefs.getString(scopeKey, null) ?: return null
        // Unreadable stored text yields null instead of throwing.
        return runCatching { appJson.decodeFromString(ChatDraft.serializer(), raw) }.getOrNull()
    }

    fun save(scopeKey: String, draft: ChatDraft) {
        prefs.edit {
            putString(scopeKey, appJson.encodeToString(ChatDraft.serializer(), draft))
        }
    }

    /**
     * Keeps the longest partial seen so far for an existing draft.
     */
    fun updatePartial(scopeKey: String, partial: String) {
        val current = get(scopeKey) ?: return
        // Only a strictly longer partial is kept: with 10 stored characters, an 8-character update
        // is ignored.
        if (partial.length > current.partial.length) {
            save(scopeKey, current.copy(partial = partial))
        }
    }

    fun clear(scopeKey: String) {
        prefs.edit { remove(scopeKey) }
    }
}
