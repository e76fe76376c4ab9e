/*
 * Checks how GLHardwareClassProvider ranks the machine running the tests, and that
 * SDKCompatibilityDetectorImpl allows the editor for the class it gives here but not for
 * PERF_C0_NOT_SUPPORTED. The expected class is worked out from the JVM's architecture and core
 * count.
 */
package com.fenriro.sdk.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DeviceCheckTest {

    @Test
    fun hardwareClassOfThisMachineSupportsTheEditor() {
        val provider = GLHardwareClassProvider()
        val arm = System.getProperty("os.arch") in setOf("aarch64", "arm64")
        val cores = Runtime.getRuntime().availableProcessors()
        // Robolectric's device is no known model, SoC or GPU, so the class follows ABI and cores.
        val expected = when {
            // For example, an arm64 host with 8 cores gives PERF_C3_MEDIUM and one with 4 cores
            // PERF_C2_LOW; any other architecture gives PERF_C1_LOWEST.
            arm && cores < 8 -> HardwareClass.PERF_C2_LOW
            arm -> HardwareClass.PERF_C3_MEDIUM
            else -> HardwareClass.PERF_C1_LOWEST
        }
        assertEquals(expected, provider.provideHardwareClass())
        assertTrue(SDKCompatibilityDetectorImpl(provider).supportsEditor())
    }

    @Test
    fun unsupportedClassHasNoEditorAndNoFaceAr() {
        val unsupported = SDKCompatibilityDetectorImpl(object : HardwareClassProvider {
            override fun provideHardwareClass() = HardwareClass.PERF_C0_NOT_SUPPORTED
        })
        assertFalse(unsupported.supportsEditor())
        assertFalse(HardwareClass.PERF_C0_NOT_SUPPORTED.supportsFaceAR)
        // drop(1) relies on PERF_C0_NOT_SUPPORTED being the first declared value; every later
        // class supports face AR.
        assertTrue(HardwareClass.values().drop(1).all { it.supportsFaceAR })
    }
}
