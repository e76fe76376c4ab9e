package com.fenriro.sdk.token.storage

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainCoroutineDispatcher

object CoroutineDispatcherProvider {

    private class DefaultProvider : DispatcherProvider {
        override val immediate: MainCoroutineDispatcher = Dispatchers.Main.immediate // Use for UI work when immediate is needed
        override val main: MainCoroutineDispatcher = Dispatchers.Main // Use with caution
        override val default: CoroutineDispatcher = Dispatchers.Default // Use for CPU intensive work (JSON parsing, etc.)
        override val io: CoroutineDispatcher = Dispatchers.IO // Use for IO (network, file, etc.)
        override val unconfined: CoroutineDispatcher = Dispatchers.Unconfined // Avoid in general. Only when work happens in UI and you can't use `immediate`
    }

    /**
     * Volatile so that a provider swapped by set() on one thread is seen by getters on other
     * threads.
     */
    @Volatile
    private var provider: DispatcherProvider = DefaultProvider()

    /**
     * Each getter reads the current provider, so a swap affects only later reads. Dispatchers
     * already obtained keep the old ones.
     */
    val immediate: CoroutineDispatcher get() = provider.immediate
    val main: CoroutineDispatcher get() = provider.main
    val default: CoroutineDispatcher get() = provider.default
    val IO: CoroutineDispatcher get() = provider.io
    val unconfined: CoroutineDispatcher get() = provider.unconfined

    /**
     * Replaces all five dispatchers at once.
     */
    fun set(provider: DispatcherProvider) {
        this.provider = provider
    }

    interface DispatcherProvider {
        val immediate: CoroutineDispatcher
        val main: CoroutineDispatcher
        val default: CoroutineDispatcher
        val io: CoroutineDispatcher
        val unconfined: CoroutineDispatcher
    }
}
