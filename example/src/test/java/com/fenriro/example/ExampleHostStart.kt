package com.fenriro.example

import android.os.Looper
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

/** Runs the example host under Robolectric and prints what its start did. */
@RunWith(RobolectricTestRunner::class)
@Config(application = ExampleHostStart.HostOnThisMachine::class)
class ExampleHostStart {

    @After
    fun stop() = stopKoin()

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication() as ExampleApplication
        shadowOf(Looper.getMainLooper()).idle()
        app.report.forEach { println("[example host] $it") }
        assertTrue(app.report.isNotEmpty())
    }

    /** The host with the native library directory that a device gives (Robolectric gives none; FFmpeg reads it when made). */
    class HostOnThisMachine : ExampleApplication() {
        override fun onCreate() {
            applicationInfo.nativeLibraryDir = File(System.getProperty("java.io.tmpdir"), "lib").path
            super.onCreate()
        }
    }
}
