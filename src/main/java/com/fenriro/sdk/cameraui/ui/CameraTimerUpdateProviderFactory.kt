/*
 * Each invoke resolves a CameraTimerUpdateProvider from the Koin scope of the supplied
 * ComponentCallbacks, using the optional qualifier and parameters, so the lookup waits until the
 * function is called.
 */
package com.fenriro.sdk.cameraui.ui

import android.content.ComponentCallbacks
import com.fenriro.sdk.cameraui.data.CameraTimerUpdateProvider
import org.koin.android.ext.android.getKoinScope
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

internal class CameraTimerUpdateProviderFactory(
    private val callbacks: ComponentCallbacks,
    private val qualifier: Qualifier?,
    private val function: ParametersDefinition?
) : () -> CameraTimerUpdateProvider {

    override fun invoke(): CameraTimerUpdateProvider {
        return callbacks.getKoinScope().get(qualifier, function)
    }

}
