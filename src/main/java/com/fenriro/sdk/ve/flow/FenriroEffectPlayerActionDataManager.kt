/*
 * Chooses and owns the action data provider for the AR effect being applied. createProvider
 * releases any provider it made before, picks a provider type from the effect path, and keeps the
 * new one until the next createProvider or release call, so at most one provider is held at a
 * time. isEffectAvailable gates effects by name against the license.
 */
package com.fenriro.sdk.ve.flow

import android.content.Context
import com.fenriro.sdk.arcloud.data.source.model.ArEffect
import com.fenriro.sdk.core.domain.BackgroundSeparationActionDataProvider
import com.fenriro.sdk.core.domain.DefaultActionDataProvider
import com.fenriro.sdk.core.domain.EffectPlayerActionDataManager
import com.fenriro.sdk.core.domain.EffectPlayerActionDataProvider
import com.fenriro.sdk.core.domain.ImageConverter
import com.fenriro.sdk.core.domain.ScannerActionDataProvider
import com.fenriro.sdk.core.effects.ArEffectInfo
import com.fenriro.sdk.core.media.ReleasableObject
import com.fenriro.sdk.token.storage.license.FenriroLicenseManager

internal class FenriroEffectPlayerActionDataManager(
    private val context: Context,
    private val storageEffectsDir: String,
    private val imageConverter: ImageConverter
) : EffectPlayerActionDataManager {
    private var currentProvider: EffectPlayerActionDataProvider? = null

    override fun createProvider(arEffectInfo: ArEffectInfo): EffectPlayerActionDataProvider {
        // Releasing first means a provider from the previous effect is never left running beside
        // the new one.
        release()

        // The effect kind is taken from the last segment of the effect path
        return when (arEffectInfo.effectPath.substringAfterLast("/")) {
            "XYScanner" -> ScannerActionDataProvider(
                arEffectInfo.copy(
                    showPlaneHelper = true,
                )
            )

            "Background" -> BackgroundSeparationActionDataProvider(
                context,
                arEffectInfo,
                storageEffectsDir,
                imageConverter,
            )

            else -> DefaultActionDataProvider(arEffectInfo)
        }.also {
            currentProvider = it
        }
    }

    /**
     * Only the Background effect depends on the license; every other name is reported available.
     */
    override fun isEffectAvailable(effect: ArEffect): Boolean = when (effect.name) {
        "Background" -> FenriroLicenseManager.license.supportsBgSeparation
        else -> true
    }

    override fun release() {
        currentProvider?.also { provider ->
            if (provider is ReleasableObject) {
                provider.release()
            }
        }
        // Cleared even for providers that are not releasable, so a second release call does
        // nothing.
        currentProvider = null
    }
}
