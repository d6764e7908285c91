package org.welmenix.invest.data

import kotlinx.serialization.Serializable

/** Сведения о доступной версии APK. */
@Serializable
data class UpdateInfo(
    val versionCode: Int,
    val versionName: String,
    val apkUrl: String,
    val notes: String? = null,
)
