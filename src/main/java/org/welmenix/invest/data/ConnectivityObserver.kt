package org.welmenix.invest.data

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Online state of the device: [online] follows the default-network callback, and each
 * [isOnline] call re-reads the active network, so both stay in step with ConnectivityManager.
 */
class ConnectivityObserver(context: Context) {
    private val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    private val _online = MutableStateFlow(activeConnected())
    val online: StateFlow<Boolean> = _online.asStateFlow()

    init {
        cm.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) { _online.value = true }
            override fun onLost(network: Network) { _online.value = false }
        })
    }

    fun isOnline(): Boolean = activeConnected().also { _online.value = it }

    @Suppress("DEPRECATION")
    private fun activeConnected(): Boolean = cm.activeNetworkInfo?.isConnected == true
}
