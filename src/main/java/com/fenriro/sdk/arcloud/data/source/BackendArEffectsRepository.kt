/*
 * Keeps a catalogue of AR effects in step across a remote source, a local store and bundled
 * assets. prepareInitialEffects fills the local store from the assets. getEffects fetches the
 * remote list, merges it with the local entries by name and eTag, and saves the result.
 * getEffectData downloads one effect's data and caches it with a preview path. The observe methods
 * read only the local store, so observers see whatever each save writes.
 */
package com.fenriro.sdk.arcloud.data.source

import android.util.Log

import androidx.lifecycle.LiveData

import com.fenriro.sdk.arcloud.data.source.local.EffectsLocalDataSource
import com.fenriro.sdk.arcloud.data.source.model.ArEffect
import com.fenriro.sdk.arcloud.data.source.model.EffectsLoadingResult
import com.fenriro.sdk.arcloud.data.source.remote.EffectsRemoteDataSource
import com.fenriro.sdk.arcloud.manager.ArEffectsPreviewManager
import com.fenriro.sdk.arcloud.provider.AssetEffectsProvider

import java.io.File

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext

internal class BackendArEffectsRepository(
    private val remoteDataSource: EffectsRemoteDataSource,
    private val localDataSource: EffectsLocalDataSource,
    private val assetEffectsProvider: AssetEffectsProvider,
    private val effectsPreviewManager: ArEffectsPreviewManager,
    private val ioDispatcher: CoroutineDispatcher
) : ArEffectsRepository {

    override suspend fun prepareInitialEffects() {
        withContext(ioDispatcher) {
            // Both asset loads start at the same time, and deleteInitialEffects runs while they
            // load. Saving waits for both results and stores the mask effects before the LUT
            // effects.
            val maskEffects = async { assetEffectsProvider.loadMaskEffects() }
            val lutEffects = async { assetEffectsProvider.loadLutsEffects() }
            localDataSource.deleteInitialEffects()

            localDataSource.saveEffects(maskEffects.await() + lutEffects.await())
        }
    }

    override fun observeEffects(): LiveData<EffectsLoadingResult<List<ArEffect>>> =
        localDataSource.observeEffects()

    override fun observeEffect(effectName: String): LiveData<EffectsLoadingResult<ArEffect>> =
        localDataSource.observeEffect(effectName)

    /**
     * An Error from either source is returned unchanged. Any thrown exception is logged and
     * wrapped in an Error instead of being rethrown.
     */
    override suspend fun getEffects(): EffectsLoadingResult<List<ArEffect>> {
        try {
            val remoteResult = remoteDataSource.getEffectsList()
            when (remoteResult) {
                is EffectsLoadingResult.Success -> {
                    val localResult = localDataSource.getEffectsList()
                    when (localResult) {
                        is EffectsLoadingResult.Success -> {
                            val localEffects = localResult.data
                            val mergedEffects = remoteResult.data.toMutableList()
                            localEffects.forEach { effect ->
                                if (effect.eTag != null) {
                                    val i = mergedEffects.indexOfFirst { it.name == effect.name }
                                    if (i == -1) {
                                        // remove cached effect because it no longer exists remotely
                                        removeEffectDir(effect)
                                        localDataSource.deleteEffect(effect)
                                    } else if (mergedEffects[i].eTag == effect.eTag && mergedEffects[i].arType != effect.arType) { // to preserve arType of the remote effect
                                        mergedEffects[i] = effect.copy(arType = mergedEffects[i].arType)
                                    } else if (mergedEffects[i].eTag == effect.eTag) {
                                        mergedEffects[i] = effect
                                    }
                                } else {
                                    mergedEffects.add(effect)
                                }
                            }

                            localDataSource.saveEffects(mergedEffects)
                        }
                        is EffectsLoadingResult.Error -> return localResult
                    }
                }
                is EffectsLoadingResult.Error -> return remoteResult
            }
        } catch (e: Exception) {
            Log.w("BackendEffectsRepo", e)
            return EffectsLoadingResult.Error(e)
        }

        // This is reached only after the merge was saved. It returns a fresh local read, not
        // mergedEffects, and that read can itself be an Error.
        return localDataSource.getEffectsList()
    }

    /**
     * Deletes the whole parent directory of the resource file, not only the file itself. It does
     * nothing when effectResource is null.
     */
    private suspend fun removeEffectDir(arEffect: ArEffect) {
        withContext(ioDispatcher) {
            arEffect
                .effectResource
                ?.parentFile
                ?.deleteRecursively()
        }
    }

    override suspend fun getEffectData(
        effect: ArEffect,
    ): EffectsLoadingResult<ArEffect> {
        // On success the result is a path string. It becomes the cached resource File and is also
        // passed to the preview manager to build previewPath.
        val dataResult = remoteDataSource.getEffectData(effect.uri)

        return when (dataResult) {
            is EffectsLoadingResult.Success -> {
                val effectDataFile = dataResult.data
                val effectToCache = effect.copy(
                    effectResource = File(effectDataFile),
                    previewPath = effectsPreviewManager.createPreviewPath(effectDataFile)
                )
                // The effect is saved locally before it is returned, so local observers receive
                // the downloaded effect.
                localDataSource.saveEffect(effectToCache)
                EffectsLoadingResult.Success(effectToCache)
            }
            is EffectsLoadingResult.Error -> dataResult
        }
    }
}
