/*
 * Plain Exception subclass that carries only a message string and no cause.
 */
package com.fenriro.sdk.core.data

class SessionInitializationException(msg: String) : Exception(msg)
