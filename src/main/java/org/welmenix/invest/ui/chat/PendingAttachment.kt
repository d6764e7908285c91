/*
 * Tracks one attachment's upload: an in-progress flag, then a document id or an error.
 */
package org.welmenix.invest.ui.chat

data class PendingAttachment(
    val localId: String,
    val fileName: String,
    val uploading: Boolean = false,
    val docId: String? = null,
    val error: String? = null,
)
