package com.fenriro.sdk.core.data

/**
 * Gives the keys (names or ids) that effects are shown in; effects not listed follow.
 */
fun interface OrderProvider {
    fun provide(): List<String>
}
