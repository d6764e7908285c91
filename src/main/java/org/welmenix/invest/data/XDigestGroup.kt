package org.welmenix.invest.data

import java.util.UUID

import kotlinx.serialization.Serializable

/**
 * An absent id gets a fresh random UUID on each construction or decode.
 */
@Serializable
data class XDigestGroup(
    val id: String = UUID.randomUUID().toString(),
    var name: String,
    var tickerIds: MutableList<String> = mutableListOf()
)
