/*
 * Reads a picked URI's MIME type and display name, falling back to generic values when either is
 * missing, then reads its bytes and passes all three to the view model's upload.
 */
package org.welmenix.invest.ui.docs

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun uploadPicked(context: Context, uri: Uri, vm: DocsViewModel) {
    val cr = context.contentResolver
    val mime = cr.getType(uri) ?: "application/octet-stream"
    var name = "file"
    cr.query(uri, null, null, null, null)?.use { c ->
        val idx = c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
        if (idx >= 0 && c.moveToFirst()) name = c.getString(idx) ?: "file"
    }
    // Bytes are read on the IO dispatcher; if no stream opens, the function returns without
    // uploading.
    val bytes = withContext(Dispatchers.IO) {
        cr.openInputStream(uri)?.use { it.readBytes() }
    } ?: return
    vm.upload(name, mime, bytes)
}
