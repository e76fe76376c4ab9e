package com.fenriro.sdk.core

/**
 * Tells whether this device can run the video editor.
 */
interface SDKCompatibilityDetector {
    fun supportsEditor(): Boolean
}

class SDKCompatibilityDetectorImpl(
    private val hardwareClassProvider: HardwareClassProvider
) : SDKCompatibilityDetector {

    override fun supportsEditor(): Boolean =
        hardwareClassProvider.provideHardwareClass() != HardwareClass.PERF_C0_NOT_SUPPORTED
}
