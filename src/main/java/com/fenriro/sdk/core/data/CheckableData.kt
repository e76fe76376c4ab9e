package com.fenriro.sdk.core.data

/**
 * An item of a list in which one or more items are checked.
 */
data class CheckableData<T>(val data: T, val checked: Boolean)
