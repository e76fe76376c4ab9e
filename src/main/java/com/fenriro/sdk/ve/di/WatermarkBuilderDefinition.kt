/*
 * Builds the bitmap-based watermark builder around the WatermarkProvider resolved from the scope.
 */
package com.fenriro.sdk.ve.di

import com.fenriro.sdk.ve.effects.watermark.BitmapWatermarkBuilder
import com.fenriro.sdk.ve.effects.watermark.WatermarkBuilder
import com.fenriro.sdk.ve.effects.watermark.WatermarkProvider
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object WatermarkBuilderDefinition : (Scope, ParametersHolder) -> WatermarkBuilder {

    /**
     * When the provider comes from WatermarkProviderDefinition, its watermarkBitmap is null, so
     * the builder receives no image.
     */
    override fun invoke(scope: Scope, params: ParametersHolder): WatermarkBuilder {
        return BitmapWatermarkBuilder(scope.get<WatermarkProvider>())
    }
}
