package org.welmenix.invest.ui.onboarding

/** [img] 为 drawable 资源 id；null 时用品牌字标占位。 */
internal data class Slide(val title: String, val body: String, val img: Int?)
