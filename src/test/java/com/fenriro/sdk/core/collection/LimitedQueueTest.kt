/*
 * Checks that a LimitedQueue of capacity 3 drops the oldest element on overflow: adding 1 to 5
 * leaves 3, 4, 5, and removeLastOrNull takes the newest.
 */
package com.fenriro.sdk.core.collection

import org.junit.Assert.assertEquals
import org.junit.Test

class LimitedQueueTest {

    @Test
    fun addingToAFullQueueDropsTheOldest() {
        val queue = LimitedQueue<Int>(3)
        (1..5).forEach { queue.add(it) }
        assertEquals(listOf(3, 4, 5), queue)
        assertEquals(5, queue.removeLastOrNull())
        assertEquals(listOf(3, 4), queue)
    }
}
