package com.fenriro.sdk.veui.ext

import java.util.Stack

/**
 * A new list with the same elements (the elements themselves are immutable values).
 */
internal fun <T> ArrayList<T>.deepCopy(): ArrayList<T> = ArrayList(this)

/**
 * A new stack holding a copy of each list, so changing the copy leaves this stack's lists as they
 * are.
 */
internal fun <T> Stack<ArrayList<T>>.deepCopy(): Stack<ArrayList<T>> =
    Stack<ArrayList<T>>().also { copy -> forEach { copy.push(it.deepCopy()) } }

/**
 * Puts [element] in place of the element equal to it (for effects: the one with its uuid), or
 * adds it.
 */
internal fun <T> MutableSet<T>.replace(element: T) {
    remove(element)
    add(element)
}
