/*
 * Turns connectivity changes into an Online, Limited or Offline state and shows it on the current
 * instance's connection bar. A ConnectivityManager callback and outside calls to
 * setInternetValidated update two flags. scheduleStateUpdate derives the state from them and posts
 * a delayed update on the main looper, so the bar shows whatever state holds when that update
 * runs. startMonitoring registers the callback and stopMonitoring removes it.
 */
package com.lanmetra.util

import android.annotation.TargetApi
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import android.os.Handler
import android.os.Looper
import com.lanmetra.thechurchapp.TheChurchApp
import com.lanmetra.thechurchapp.api.AsyncDataUploader
import com.lanmetra.util.network.NetworkUtil

object NetworkStateMonitor {
    private var networkCallback: Any? = null
    private var connectionState = ConnectionState.Online
    private val handler = Handler(Looper.getMainLooper())
    private val updateRunnable = Runnable {
        showConnectionBar()
    }
    private var internetValidated = true
    private var networkAvailable = true

    /**
     * A network that is up and validated gives Online, one that is up but not validated gives
     * Limited, and no network gives Offline whatever the validation flag says.
     */
    private fun scheduleStateUpdate() {
        val newState = when {
            networkAvailable && internetValidated -> ConnectionState.Online
            networkAvailable && !internetValidated -> ConnectionState.Limited
            else -> ConnectionState.Offline
        }

        // The state field changes at once, but the bar changes only after the delay. Going from
        // Online to Offline and back within 2 seconds cancels the pending update and posts a new
        // one, so a single Online update runs.
        if (newState != connectionState) {
            connectionState = newState
            // Cancel any pending updates
            handler.removeCallbacks(updateRunnable)
            // Schedule update after 2 seconds
            handler.postDelayed(updateRunnable, 2000)
        }
    }

    private fun showConnectionBar() {
        val instance = ServiceLocator.INSTANCE.holder.getCurrentInstance()

        when (connectionState) {
            ConnectionState.Online -> {
                // When the state is back to Online and the structure has no content, the app is
                // restarted.
                instance.structure?.let { structure ->
                    if (!structure.hasContent()) {
                        TheChurchApp.restartApp(TheChurchApp.getAppContext())
                    }
                }
                // Queued uploads are sent each time the Online state is shown.
                AsyncDataUploader.transmitQueuedItems()
                instance.showConnectionBar(false, false, false, "Online")
            }

            ConnectionState.Limited -> {
                instance.showConnectionBar(true, true, true, "Trying to connect...")
            }

            ConnectionState.Offline -> {
                instance.showConnectionBar(true, false, false, "Offline")
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    fun startMonitoring() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return
        }

        // The callback object is kept across calls and is dropped only by stopMonitoring.
        if (networkCallback == null) {
            networkCallback = NetworkStatusCallback()
        }

        // Sets the availability flag before any callback arrives.
        networkAvailable = NetworkUtil.isOnline()
        scheduleStateUpdate()

        // Build a network request that checks for internet capability
        val builder = NetworkRequest.Builder().apply {
            // Only networks that offer internet access and are not restricted reach the callback.
            addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)
        }

        val context = TheChurchApp.getAppContext()
        val connectivityManager =
            context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        connectivityManager.registerNetworkCallback(builder.build(), networkCallback as ConnectivityManager.NetworkCallback)
    }

    fun setInternetValidated(validated: Boolean) {
        internetValidated = validated
        scheduleStateUpdate()
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    fun stopMonitoring() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return
        if (networkCallback == null) return

        val context = TheChurchApp.getAppContext()
        val connectivityManager =
            context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        connectivityManager.unregisterNetworkCallback(networkCallback as ConnectivityManager.NetworkCallback)
        // Cleared so the next startMonitoring call builds and registers a new callback.
        networkCallback = null
    }

    /**
     * Only sets the flag; callers must call scheduleStateUpdate for the bar to change.
     */
    fun setNetworkAvailable(available: Boolean) {
        networkAvailable = available
    }

    private class NetworkStatusCallback : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            setNetworkAvailable(true)
            scheduleStateUpdate()
        }

        override fun onLost(network: Network) {
            setNetworkAvailable(false)
            scheduleStateUpdate()

            // onLost reports a single network, so registering again re-reads NetworkUtil.isOnline
            // and lets any network still up report itself again. This step is skipped when there
            // is no current activity.
            Handler(Looper.getMainLooper()).post(ConnectionRefreshRunnable())
        }

        class ConnectionRefreshRunnable : Runnable {
            override fun run() {
                if (TheChurchApp.getCurrentActivity() != null) {
                    stopMonitoring()
                    startMonitoring()
                }
            }
        }
    }
}
