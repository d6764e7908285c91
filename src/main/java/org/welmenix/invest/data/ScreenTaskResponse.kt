/*
 * Serializable wrapper that carries exactly one ScreenTask under the property name task.
 */
package org.welmenix.invest.data

import kotlinx.serialization.Serializable

@Serializable
data class ScreenTaskResponse(
    val task: ScreenTask,
)
