package com.fenriro.sdk.core.analytics

import com.fenriro.sdk.token.storage.CoroutineDispatcherProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * App-level analytics interface. Use this component if you would like to collect common information
 * from all the events.
 */
object AppAnalytics {
    // Events are dispatched on the IO dispatcher
    private val scope = CoroutineScope(CoroutineDispatcherProvider.IO)

    /**
     * Replaced as a whole array under the mutex and never changed in place, so readers see a
     * complete snapshot without locking.
     */
    @Volatile
    private var reporters = emptyArray<Reporter>()
    private val reportersMutex = Mutex()


    fun interface Reporter {
        fun report(event: AppAnalyticsEvent)
    }

    suspend fun add(reporter: Reporter) {
        reportersMutex.withLock {
            // Adding the root reporter would make it call itself for every event.
            require(reporter !== ROOT_REPORTER) { "Cannot add reporter into itself." }
            reporters = reporters + reporter
        }
    }

    /**
     * Dispatches the [event] to all added reporters
     *
     * @param event Event to dispatch
     */
    fun report(event: AppAnalyticsEvent) {
        // Each event runs in its own coroutine on IO threads, so events may reach reporters out of
        // call order.
        scope.launch {
            ROOT_REPORTER.report(event)
        }
    }

    /**
     * Creates a reporter that ignores all events
     */
    fun Reporter(): Reporter = object : Reporter {
        override fun report(event: AppAnalyticsEvent) {
        }
    }

    fun interface AppAnalyticsEventConverter {
        fun convert(event: AppAnalyticsEvent): Map<String, Any?>?
    }

    private val ROOT_REPORTER: Reporter = object : Reporter {
        override fun report(event: AppAnalyticsEvent) {
            // A reporter added meanwhile misses this event.
            reporters.forEach { reporter ->
                reporter.report(event)
            }
        }
    }
}
