/*
 * Serializable wrapper whose preferences field falls back to a default UserPrefs when the key is
 * absent.
 */
package org.welmenix.invest.data

import kotlinx.serialization.Serializable

@Serializable
data class PrefsResponse(val preferences: UserPrefs = UserPrefs())
