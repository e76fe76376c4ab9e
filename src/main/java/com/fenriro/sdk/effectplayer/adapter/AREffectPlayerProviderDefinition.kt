package com.fenriro.sdk.effectplayer.adapter

import android.content.Context
import android.util.Size
import com.fenriro.sdk.core.AREffectPlayerProvider
import com.fenriro.sdk.core.EditorEffectPlayer
import com.fenriro.sdk.core.HardwareClassProvider
import com.fenriro.sdk.core.effects.SimpleEffectPlayer
import com.fenriro.sdk.core.supportsFaceAR
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope

/**
 * Builds the camera's effect player provider from the device's class and the licence's face AR
 * rights.
 */
internal object AREffectPlayerProviderDefinition : (Scope, ParametersHolder) -> AREffectPlayerProvider {

    override fun invoke(scope: Scope, params: ParametersHolder): AREffectPlayerProvider =
        FenriroAREffectPlayerProvider(
            context = scope.get(),
            hardwareClassProvider = scope.get(),
            licenseSupportsFaceAR = scope.get(named("licenseSupportsFaceAR")),
            maxFaces = scope.get(named("maxFacesSupported"))
        )
}

/**
 * Gives one camera effect player until it is cleared: the face AR player where the device and
 * licence allow effects, otherwise the plain player that only shows the camera.
 */
internal class FenriroAREffectPlayerProvider(
    private val context: Context,
    private val hardwareClassProvider: HardwareClassProvider,
    private val licenseSupportsFaceAR: Boolean,
    private val maxFaces: Int
) : AREffectPlayerProvider {

    private var cameraEffectPlayer: EditorEffectPlayer? = null

    @Synchronized
    override fun provideCameraEffectPlayer(): EditorEffectPlayer =
        cameraEffectPlayer ?: run {
            val metrics = context.resources.displayMetrics
            val size = Size(metrics.widthPixels, metrics.heightPixels)
            if (canApplyEffects()) {
                FenriroClassFactory.createCameraEffectPlayer(size, maxFaces)
            } else {
                SimpleEffectPlayer(size)
            }
        }.also { cameraEffectPlayer = it }

    @Synchronized
    override fun clearCameraEffectPlayer() {
        cameraEffectPlayer?.destroy()
        cameraEffectPlayer = null
    }

    override fun canApplyEffects(): Boolean =
        licenseSupportsFaceAR && hardwareClassProvider.provideHardwareClass().supportsFaceAR
}
