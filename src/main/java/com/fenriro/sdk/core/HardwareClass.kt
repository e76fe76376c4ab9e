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

interface HardwareClassProvider {
    fun provideHardwareClass(): HardwareClass
}
