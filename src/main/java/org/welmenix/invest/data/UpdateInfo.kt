package org.welmenix.invest.data

import kotlinx.serialization.Serializable

/** 可用 APK 版本的信息。 */
@Serializable
data class UpdateInfo(
    val versionCode: Int,
    val versionName: String,
    val apkUrl: String,
    val notes: String? = null,
)
