/*
 * Detects the renderer once at construction through a detection thread and derives a hardware
 * class from it; every later call returns that stored class.
 */
package com.fenriro.sdk.core

import android.util.Log

class GLHardwareClassProvider : HardwareClassProvider {
    private var hardwareClass: HardwareClass

    init {
        val rendererDetector = RendererDetectThread()
        val renderer = rendererDetector.startAndGetRenderer()
        hardwareClass = HardwareCapabilitiesDetector.getHardwareClass(renderer)
        Log.d("HardwareCapDetector", "Hardware.Class = $hardwareClass")
    }

    override fun provideHardwareClass(): HardwareClass {
        return hardwareClass
    }
}
