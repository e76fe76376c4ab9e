/*
 * Wraps an Effect with a checked flag (default false) and an uncheckable flag (default true).
 */
package com.fenriro.sdk.core.effects

data class CheckableEffect(
    val effect: Effect,
    val checked: Boolean = false,
    val uncheckable: Boolean = true
)
