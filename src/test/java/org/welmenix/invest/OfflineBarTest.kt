/*
 * Toggles connectivity through Robolectric's ConnectivityManager shadow while the demo user is
 * signed in, and checks that the offline bar follows it.
 */
package org.welmenix.invest

import android.net.ConnectivityManager
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** J19: the offline bar appears when the connection drops and goes when it returns. */
class OfflineBarTest : AppTest() {
    @Test fun offlineBarFollowsConnection() {
        launch(signedInAs = DEMO).use {
            node("自选")
            val cm = app.getSystemService(ConnectivityManager::class.java)!!
            val net = cm.activeNetwork!!
            val info = cm.activeNetworkInfo
            gone("网络已断开", substring = true)
            // Clearing the active info and calling onLost on every registered callback makes a
            // drop visible both to callbacks and to direct queries.
            shadowOf(cm).setActiveNetworkInfo(null)
            shadowOf(cm).networkCallbacks.forEach { it.onLost(net) }
            node("网络已断开，当前显示缓存内容")
            shadowOf(cm).setActiveNetworkInfo(info)
            shadowOf(cm).networkCallbacks.forEach { it.onAvailable(net) }
            gone("网络已断开", substring = true)
        }
    }
}
