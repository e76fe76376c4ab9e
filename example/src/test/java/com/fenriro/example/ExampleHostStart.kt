package com.fenriro.example

import android.os.Looper
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Runs the example host under Robolectric and prints what its start did. */
@RunWith(RobolectricTestRunner::class)
@Config(application = ExampleApplication::class)
class ExampleHostStart {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication() as ExampleApplication
        shadowOf(Looper.getMainLooper()).idle()
        app.report.forEach { println("[example host] $it") }
        assertTrue(app.report.isNotEmpty())
    }
}
