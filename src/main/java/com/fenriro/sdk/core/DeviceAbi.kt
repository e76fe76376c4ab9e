package com.fenriro.sdk.core

/**
 * The processor ABI that the native library was built for, as HardwareCapabilitiesDetector's
 * native getAbi() reports it.
 */
enum class DeviceAbi {
    ARM_V7,
    ARM_V8,
    X86,
    X86_64,
    UNKNOWN
}
