package com.fenriro.sdk.core

/**
 * The caches of the process, cleared together by clearCache().
 */
class CacheRegistry {

    /** A cache that the registry clears. */
    interface Element<K, V> {
        fun clear()
    }

    fun clearCache() = synchronized(elements) {
        elements.forEach { it.clear() }
    }

    companion object {
        private val elements = mutableListOf<Element<*, *>>()

        fun register(element: Element<*, *>) = synchronized(elements) {
            elements += element
        }
    }
}
