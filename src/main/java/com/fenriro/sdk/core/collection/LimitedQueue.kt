package com.fenriro.sdk.core.collection

import java.util.LinkedList

/**
 * A list that keeps only the last [limit] elements added: adding to a full one drops the oldest.
 */
class LimitedQueue<T>(private val limit: Int) : LinkedList<T>() {
    override fun add(element: T): Boolean {
        super.add(element)
        while (size > limit) {
            removeFirst()
        }
        return true
    }
}
