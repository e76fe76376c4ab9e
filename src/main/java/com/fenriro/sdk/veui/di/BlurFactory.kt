/*
 * Koin factory that builds the IBlur implementation by wrapping a RenderScript instance in
 * BlurImpl.
 */
package com.fenriro.sdk.veui.di

import android.renderscript.RenderScript
import com.fenriro.sdk.core.ui.widget.blur.BlurImpl
import com.fenriro.sdk.core.ui.widget.blur.IBlur
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object BlurFactory : (Scope, ParametersHolder) -> IBlur {

    override fun invoke(scope: Scope, parameters: ParametersHolder): IBlur {
        // A new RenderScript is created on each call; androidContext() throws if Koin was started
        // without an Android context.
        val renderScript = RenderScript.create(scope.androidContext())
        return BlurImpl(renderScript)
    }
}
