package org.welmenix.invest.data

import kotlinx.serialization.Serializable

/** Response for a multipart upload: the stored document. */
@Serializable
data class UploadResponse(
    val document: Document,
)
