package org.welmenix.invest.data

import kotlinx.serialization.Serializable

/** PATCH body of the digest-feed preference: {"digestFeed": true|false}. */
@Serializable
data class DigestFeedBody(val digestFeed: Boolean)
