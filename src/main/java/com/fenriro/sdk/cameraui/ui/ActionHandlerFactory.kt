/*
 * Acts as a lazy producer: each invoke looks up an ActionHandler in the Koin scope tied to the
 * given ComponentCallbacks, passing the optional qualifier and parameter definition, so resolution
 * waits until the first call.
 */
package com.fenriro.sdk.cameraui.ui

import android.content.ComponentCallbacks
import com.fenriro.sdk.core.domain.ActionHandler
import org.koin.android.ext.android.getKoinScope
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

/**
 * Factory that creates ActionHandler instance.
 */
internal class ActionHandlerFactory(
    private val callbacks: ComponentCallbacks,
    private val qualifier: Qualifier?,
    private val function: ParametersDefinition?,
) : () -> ActionHandler {

    override fun invoke(): ActionHandler {
        return callbacks.getKoinScope().get(qualifier, function)
    }
}
