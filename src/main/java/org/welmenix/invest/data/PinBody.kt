package org.welmenix.invest.data

import kotlinx.serialization.Serializable

@Serializable
private data class PinBody(val pinned: Boolean)
