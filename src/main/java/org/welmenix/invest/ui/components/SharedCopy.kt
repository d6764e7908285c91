package org.welmenix.invest.ui.components

/** 组件共用的界面文案。 */
object SharedCopy {
    /** 离线横幅（OfflineBar）。 */
    const val OfflineBanner = "网络已断开，当前显示缓存内容"
}
