package org.welmenix.invest.data

import kotlinx.serialization.json.Json

/**
 * The one Json shared by Backend, the Room converters, the caches and the draft stores. Unknown
 * keys are skipped, so a payload with more fields than a class declares still decodes.
 */
val appJson: Json = Json { ignoreUnknownKeys = true }
