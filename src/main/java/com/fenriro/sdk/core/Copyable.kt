package com.fenriro.sdk.core

/**
 * Makes an independent copy of itself.
 */
interface Copyable<T> {
    fun createCopy(): T
}
