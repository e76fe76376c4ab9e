/*
 * Keeps a local store of AR effects filled from bundled assets and serves it to callers.
 * prepareInitialEffects replaces the initial effects with freshly loaded ones, and every read or
 * observe call is passed straight to the local data source.
 */
package com.fenriro.sdk.arcloud.data.source

import androidx.lifecycle.LiveData
import com.fenriro.sdk.arcloud.data.source.local.EffectsLocalDataSource
import com.fenriro.sdk.arcloud.data.source.model.ArEffect
import com.fenriro.sdk.arcloud.data.source.model.EffectsLoadingResult
import com.fenriro.sdk.arcloud.provider.AssetEffectsProvider
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext

class InternalArEffectsRepository internal constructor(

    private val localDataSource: EffectsLocalDataSource,

    internal val assetEffectsProvider: AssetEffectsProvider,

    private val ioDispatcher: CoroutineDispatcher
) : ArEffectsRepository {

    /**
     * Both asset loads start at once and run while the old initial effects are deleted. If either
     * load fails, its await rethrows after the delete has already run, so nothing is saved.
     */
    override suspend fun prepareInitialEffects(): Unit = withContext(ioDispatcher) {
        val deferredMaskEffectsResult: Deferred<List<ArEffect>> = async { assetEffectsProvider.loadMaskEffects() }
        val deferredVariantsEffectsResult: Deferred<List<ArEffect>> = async { assetEffectsProvider.loadLutsEffects() }
        localDataSource.deleteInitialEffects()
        // The saved list holds the mask effects first, followed by the LUT effects.
        val arEffects = deferredMaskEffectsResult.await() + deferredVariantsEffectsResult.await()
        localDataSource.saveEffects(arEffects)
    }

    /**
     * These reads come only from the local store, so they show whatever prepareInitialEffects last
     * saved.
     */
    override fun observeEffects(): LiveData<EffectsLoadingResult<List<ArEffect>>> = localDataSource.observeEffects()

    override fun observeEffect(effectName: String): LiveData<EffectsLoadingResult<ArEffect>> = localDataSource.observeEffect(effectName)

    override suspend fun getEffects(): EffectsLoadingResult<List<ArEffect>> = localDataSource.getEffectsList()

    /**
     * Only the effect's name is used for the lookup.
     */
    override suspend fun getEffectData(effect: ArEffect): EffectsLoadingResult<ArEffect> = localDataSource.getEffectsByName(effect.name)
}
