/*
 * Bundles a file's name, MIME type and raw bytes under a local id.
 */
package org.welmenix.invest.ui.chat

internal data class UriMeta(
    val localId: String,
    val name: String,
    val mime: String,
    val bytes: ByteArray,
)
