package com.fenriro.sdk.audiobrowser.data

import kotlinx.coroutines.flow.StateFlow

/**
 * Tells whether the device can reach the internet, while listening is started.
 */
interface ConnectionManager {
    val hasConnection: StateFlow<ConnectionState>

    fun startListenConnectionChanges()

    fun stopListenConnectionChanges()
}

enum class ConnectionState { UNDEFINED, CONNECTED, DISCONNECTED }

fun ConnectionState?.isConnected(): Boolean = this == ConnectionState.CONNECTED
