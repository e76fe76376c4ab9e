/*
 * Supplies a WatermarkProvider whose watermarkBitmap is fixed at null.
 */
package com.fenriro.sdk.ve.di

import android.graphics.Bitmap
import com.fenriro.sdk.ve.effects.watermark.WatermarkProvider
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object WatermarkProviderDefinition : (Scope, ParametersHolder) -> WatermarkProvider {

    override fun invoke(scope: Scope, params: ParametersHolder): WatermarkProvider {
        // A new anonymous object is created on each call, and consumers must handle the nullable
        // bitmap.
        return object : WatermarkProvider {
            override val watermarkBitmap: Bitmap? = null
        }
    }
}
