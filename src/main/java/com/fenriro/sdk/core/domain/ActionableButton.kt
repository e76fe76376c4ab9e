package com.fenriro.sdk.core.domain

/**
 * Button that carries an action of type [T] and its enabled state.
 */
data class ActionableButton<T>(
    val action: T,
    val isEnabled: Boolean
)
