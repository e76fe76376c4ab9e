/*
 * Checks, before each OkHttp request proceeds, that an active network exists and offers a
 * supported transport. If the network is missing, reports no capabilities, or reports none of the
 * listed transports, exceptionProvider is called instead of passing the request on.
 */
package com.fenriro.sdk.arcloud.ext

import android.net.ConnectivityManager
import android.net.NetworkCapabilities

import com.fenriro.sdk.arcloud.data.source.remote.NetworkExceptionProvider

import okhttp3.Interceptor
import okhttp3.Response

/**
 * Interceptor that checks the network connection through [ConnectivityManager]
 * and throws with the help of [NetworkExceptionProvider]
 * if there is no supported network transport
 */
internal class NetworkAvailabilityInterceptor(
    private val connectivityManager: ConnectivityManager,
    private val exceptionProvider: NetworkExceptionProvider
) : Interceptor {

    /**
     * The checks run before chain.proceed, so a failing check stops the request before it is sent.
     */
    override fun intercept(chain: Interceptor.Chain): Response {
        with(connectivityManager) {
            val activeNetwork = activeNetwork
                ?: exceptionProvider.throwException()
            val networkCapabilities = getNetworkCapabilities(activeNetwork)
                ?: exceptionProvider.throwException()

            // when(true) picks the first branch whose condition holds; the true results are
            // discarded, so only the else branch has an effect. Wi-Fi, cellular, Ethernet or
            // Bluetooth each let the request through.
            when (true) {
                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> true
                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> true
                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> true
                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH) -> true
                else -> exceptionProvider.throwException()
            }
        }
        // Reached only after every check above has passed without calling the exception provider.
        return chain.proceed(chain.request())
    }
}
