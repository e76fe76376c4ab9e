/*
 * Each invoke resolves a CameraRecordingAnimationProvider from the Koin scope of the supplied
 * ComponentCallbacks, using the optional qualifier and parameters, so the lookup happens only when
 * the function is called.
 */
package com.fenriro.sdk.cameraui.ui

import android.content.ComponentCallbacks
import com.fenriro.sdk.cameraui.data.CameraRecordingAnimationProvider
import org.koin.android.ext.android.getKoinScope
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

internal class CameraRecordingAnimationProviderFactory(
    private val callbacks: ComponentCallbacks,
    private val qualifier: Qualifier?,
    private val function: ParametersDefinition?
) : () -> CameraRecordingAnimationProvider {

    override fun invoke(): CameraRecordingAnimationProvider {
        return callbacks.getKoinScope().get(qualifier, function)
    }

}
