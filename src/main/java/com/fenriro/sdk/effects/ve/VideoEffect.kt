/*
 * Pairs an effect class with the identifier used to find its resources.
 */
package com.fenriro.sdk.effects.ve

data class VideoEffect<T>(val clazz: Class<T>, val resourceIdentifier: String)
