/*
 * Supplies a PipLayoutProvider whose provide call returns four picture-in-picture layout settings
 * for the editor, shifting the floating and react layouts down by the given insets plus a
 * dimension resource. The anonymous implementation keeps the Koin scope and reads the Android
 * context on every call rather than at creation.
 */
package com.fenriro.sdk.ve.flow.di

import android.util.Size
import com.fenriro.sdk.cameraui.data.EditorPipLayoutSettings
import com.fenriro.sdk.cameraui.data.PipLayoutProvider
import com.fenriro.sdk.ve.flow.R
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object PipLayoutProviderFactory : Function2<Scope, ParametersHolder, PipLayoutProvider> {
    override fun invoke(scope: Scope, params: ParametersHolder): PipLayoutProvider {
        return object : PipLayoutProvider {
            override fun provide(
                insetsOffset: Int,
                screenSize: Size,
            ): List<EditorPipLayoutSettings> {
                // Requires an Android context registered with Koin; otherwise this call throws.
                val context = scope.androidContext()
                // getDimension returns pixels as a Float, so the sum is a Float: with insetsOffset
                // 24 and a dimension resolving to 32 px, the floating top offset is 56.0.
                val pipFloatingTopOffset = insetsOffset +
                        context.resources.getDimension(R.dimen.pip_floating_top_offset)
                val pipReactTopOffset = insetsOffset +
                        context.resources.getDimension(R.dimen.pip_react_top_offset)
                return listOf(
                    EditorPipLayoutSettings.Floating(
                        context = context,
                        physicalScreenSize = screenSize,
                        topOffsetPx = pipFloatingTopOffset,
                    ),
                    EditorPipLayoutSettings.TopBottom(),
                    EditorPipLayoutSettings.React(
                        context = context,
                        physicalScreenSize = screenSize,
                        topOffsetPx = pipReactTopOffset,
                    ),
                    EditorPipLayoutSettings.LeftRight(),
                )
            }
        }
    }
}
