/*
 * Checks that AppAnalytics.report delivers an event to every reporter added with add. Reporters
 * are added inside runBlocking and may be called on another thread, so the test waits on a latch
 * of 2 with a 5 s limit and collects into a synchronized list.
 */
package com.fenriro.sdk.core.analytics

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.Collections
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class AppAnalyticsTest {

    private object Opened : AppAnalyticsEvent

    @Test
    fun eachEventReachesEveryAddedReporter() {
        val latch = CountDownLatch(2)
        val received = Collections.synchronizedList(mutableListOf<Pair<String, AppAnalyticsEvent>>())
        runBlocking {
            AppAnalytics.add { received += "first" to it; latch.countDown() }
            AppAnalytics.add { received += "second" to it; latch.countDown() }
        }
        AppAnalytics.report(Opened)
        assertTrue(latch.await(5, TimeUnit.SECONDS))
        // Compared as a set, since the two reporters may run in either order.
        assertEquals(setOf("first" to Opened, "second" to Opened), received.toSet())
    }
}
