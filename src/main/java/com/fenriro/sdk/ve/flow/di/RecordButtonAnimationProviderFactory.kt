/*
 * Returns a factory lambda that supplies RecordButtonAnimationProvider as the
 * CameraRecordingAnimationProvider implementation.
 */
package com.fenriro.sdk.ve.flow.di

import com.fenriro.sdk.cameraui.data.CameraRecordingAnimationProvider
import com.fenriro.sdk.ve.flow.provider.RecordButtonAnimationProvider
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * Scope and parameters go unused, so every invocation creates a new instance without dependencies.
 */
@Suppress("FunctionName")
internal fun RecordButtonAnimationProviderFactory(): (Scope, ParametersHolder) -> CameraRecordingAnimationProvider =
    { _: Scope, _: ParametersHolder ->
        RecordButtonAnimationProvider()
    }
