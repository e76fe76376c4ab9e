package com.fenriro.sdk.core

/**
 * Performance class of the device, from unsupported to highest, as HardwareCapabilitiesDetector
 * detects it.
 */
enum class HardwareClass {
    PERF_C0_NOT_SUPPORTED,
    PERF_C1_LOWEST,
    PERF_C2_LOW,
    PERF_C3_MEDIUM,
    PERF_C4_HIGH,
    PERF_C5_HIGHEST
}

/**
 * Face AR runs on every supported class.
 */
val HardwareClass.supportsFaceAR: Boolean
    get() = this != HardwareClass.PERF_C0_NOT_SUPPORTED

/**
 * The export resolution that suits the class: higher classes encode larger frames.
 */
val HardwareClass.optimalResolution: VideoResolution.Exact
    get() = when (this) {
        HardwareClass.PERF_C0_NOT_SUPPORTED, HardwareClass.PERF_C1_LOWEST -> VideoResolution.Exact.VGA480
        HardwareClass.PERF_C2_LOW -> VideoResolution.Exact.QHD540
        HardwareClass.PERF_C3_MEDIUM -> VideoResolution.Exact.HD
        HardwareClass.PERF_C4_HIGH, HardwareClass.PERF_C5_HIGHEST -> VideoResolution.Exact.FHD
    }

interface HardwareClassProvider {
    fun provideHardwareClass(): HardwareClass
}
