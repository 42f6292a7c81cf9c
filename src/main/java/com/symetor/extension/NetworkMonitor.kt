/*
 * Tracks whether a default network exists. The LiveData starts from the current state and is
 * refreshed when monitoring starts. It then follows the default-network callback's available and
 * lost events until stopMonitoring unregisters it. The registered flag makes repeated start or
 * stop calls do nothing.
 */
package com.symetor.extension

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

/** Connectivity as LiveData, fed by ConnectivityManager's default-network callback while monitoring. */
class NetworkMonitor(context: Context) {
    private val manager = context.getSystemService(ConnectivityManager::class.java)
    private val connected = MutableLiveData(currentlyConnected())
    private var registered = false

    private val callback = object : ConnectivityManager.NetworkCallback() {
        // postValue is used because network callbacks arrive off the main thread.
        override fun onAvailable(network: Network) = connected.postValue(true)
        override fun onLost(network: Network) = connected.postValue(false)
    }

    fun isConnected(): LiveData<Boolean> = connected

    fun startMonitoring() {
        // Without a ConnectivityManager, the value stays at its initial state.
        if (registered || manager == null) return
        manager.registerDefaultNetworkCallback(callback)
        registered = true
        connected.postValue(currentlyConnected())
    }

    fun stopMonitoring() {
        if (!registered) return
        manager?.unregisterNetworkCallback(callback)
        registered = false
    }

    /** Whether there is a default network now. */
    private fun currentlyConnected(): Boolean = manager?.activeNetwork != null
}
