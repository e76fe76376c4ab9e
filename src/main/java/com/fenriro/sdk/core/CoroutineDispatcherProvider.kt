/*
 * Gives SDK code one place to fetch coroutine dispatchers, by default the standard Dispatchers.
 * Each getter reads the current provider at call time, so calling set, for example with test
 * dispatchers, redirects later lookups. Dispatchers already obtained are unaffected. The provider
 * field is volatile so a replacement made on one thread is seen by others.
 */
package com.fenriro.sdk.core

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainCoroutineDispatcher

object CoroutineDispatcherProvider {

    interface DispatcherProvider {
        val main: CoroutineDispatcher
        val default: CoroutineDispatcher
        val io: CoroutineDispatcher
        val unconfined: CoroutineDispatcher
    }

    private class DefaultProvider : DispatcherProvider {
        override val main: MainCoroutineDispatcher = Dispatchers.Main
        override val default: CoroutineDispatcher = Dispatchers.Default
        override val io: CoroutineDispatcher = Dispatchers.IO
        override val unconfined: CoroutineDispatcher = Dispatchers.Unconfined
    }

    fun set(provider: DispatcherProvider) {
        this.provider = provider
    }

    @Volatile
    private var provider: DispatcherProvider = DefaultProvider()

    val main: CoroutineDispatcher get() = provider.main
    val default: CoroutineDispatcher get() = provider.default
    val IO: CoroutineDispatcher get() = provider.io
    val unconfined: CoroutineDispatcher get() = provider.unconfined
}
