/*
 * Tracks whether any network actually reaches the internet and publishes the result as a StateFlow
 * of ConnectionState. startListenConnectionChanges registers a callback for networks with the
 * internet capability. For each network that becomes available, a TCP connection to a probe
 * address is tried through that network's socket factory on an IO coroutine, and only networks
 * that pass are added to validNetworks. onLost removes a network. Both paths then call
 * checkValidNetworks while holding the set's lock, which maps a non-empty set to CONNECTED and an
 * empty one to DISCONNECTED. stopListenConnectionChanges unregisters the callback.
 */
package com.fenriro.sdk.audiobrowser.data

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.util.Log
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.util.HashSet
import javax.net.SocketFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class InternetConnectionManager(
    private val context: Context
) : ConnectionManager {

    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    /**
     * Starts as UNDEFINED and changes only in checkValidNetworks, so collectors see UNDEFINED
     * until a network is first added or lost.
     */
    private val _hasConnection = MutableStateFlow(ConnectionState.UNDEFINED)
    override val hasConnection: StateFlow<ConnectionState>
        get() = _hasConnection

    private val connectivityManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager

    /**
     * Holds networks that passed the probe. The callbacks touch it only while holding its monitor,
     * because adds come from IO coroutines and removals come from onLost.
     */
    internal val validNetworks = HashSet<Network>()

    object DoesNetworkHaveInternet {

        // Make sure to execute this on a background thread.
        fun execute(socketFactory: SocketFactory): Boolean {
            return try {
                val socket: Socket = socketFactory.createSocket() ?: throw IOException("Socket is null")
                // use closes the socket whether connect succeeds or throws. A connect that exceeds
                // the 1500 ms timeout throws SocketTimeoutException, an IOException, so it also
                // counts as no internet.
                socket.use { it.connect(InetSocketAddress(PROBE_HOST, PROBE_PORT), 1500) }
                true
            } catch (e: IOException) {
                Log.e(TAG, "No internet connection", e)
                false
            }
        }
    }

    override fun startListenConnectionChanges() {
        Log.d(TAG, "startListenConnectionChanges()")
        networkCallback = createNetworkCallback()
        val networkRequest = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()

        networkCallback?.let { connectivityManager?.registerNetworkCallback(networkRequest, it) }
    }

    override fun stopListenConnectionChanges() {
        Log.d(TAG, "stopListenConnectionChanges()")
        networkCallback?.let { connectivityManager?.unregisterNetworkCallback(it) }
        networkCallback = null
    }

    internal fun checkValidNetworks() {
        Log.d(TAG, "checkValidNetworks(); connections = ${validNetworks.size}")
        _hasConnection.value = when (validNetworks.size > 0) {
            true -> ConnectionState.CONNECTED
            false -> ConnectionState.DISCONNECTED
        }
    }

    private fun createNetworkCallback(): ConnectivityManager.NetworkCallback {
        return object : ConnectivityManager.NetworkCallback() {

            override fun onAvailable(network: Network) {
                val networkCapabilities = connectivityManager?.getNetworkCapabilities(network)
                val hasNetworkConnection =
                    networkCapabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                        ?: false

                if (hasNetworkConnection) {
                    CoroutineScope(Dispatchers.IO).launch {
                        val hasInternet = DoesNetworkHaveInternet.execute(network.socketFactory)
                        if (hasInternet) {
                            synchronized(validNetworks) {
                                // Checks the capabilities again after the slow probe. A null
                                // result means the network went away meanwhile, and skipping the
                                // add keeps onLost's removal from being undone.
                                if (connectivityManager?.getNetworkCapabilities(network) != null) {
                                    validNetworks.add(network)
                                    checkValidNetworks()
                                }
                            }
                        }
                    }
                }
            }

            override fun onLost(network: Network) {
                synchronized(validNetworks) {
                    validNetworks.remove(network)
                    checkValidNetworks()
                }
            }
        }
    }

    companion object {
        private const val TAG = "ConnectionManager"

        // The probed address is a setting ("host:port"), so that runs can point it at this machine.
        private val PROBE = System.getProperty("fenriro.connectionProbe", "8.8.8.8:53")
        private val PROBE_HOST = PROBE.substringBeforeLast(':')
        private val PROBE_PORT = PROBE.substringAfterLast(':').toInt()
    }
}
