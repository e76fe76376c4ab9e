/*
 * Wraps EffectDao so callers get EffectsLoadingResult values instead of raw rows or nulls. Every
 * suspend call moves to ioDispatcher before it touches Room, so it can be called from the main
 * thread. The observe calls map Room's LiveData. A missing effect becomes an Error holding
 * EffectNotFoundException.
 */
package com.fenriro.sdk.arcloud.data.source.local

import androidx.lifecycle.LiveData
import androidx.lifecycle.map
import com.fenriro.sdk.arcloud.data.source.EffectNotFoundException
import com.fenriro.sdk.arcloud.data.source.model.ArEffect
import com.fenriro.sdk.arcloud.data.source.model.EffectsLoadingResult
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

/**
 * The effects kept on the device (Room), read and written on [ioDispatcher].
 */
class EffectsLocalDataSource(
    private val effectDao: EffectDao,
    private val ioDispatcher: CoroutineDispatcher
) {

    /**
     * Always Success; an empty table gives an empty list.
     */
    suspend fun getEffectsList(): EffectsLoadingResult<List<ArEffect>> = withContext(ioDispatcher) {
        EffectsLoadingResult.Success(effectDao.getEffects())
    }

    suspend fun getEffectsByName(name: String): EffectsLoadingResult<ArEffect> = withContext(ioDispatcher) {
        effectDao.getEffectByName(name)?.let { EffectsLoadingResult.Success(it) }
            ?: EffectsLoadingResult.Error(EffectNotFoundException(name))
    }

    /**
     * A row with the same key is overwritten, because the DAO insert uses REPLACE.
     */
    suspend fun saveEffect(effect: ArEffect) = withContext(ioDispatcher) { effectDao.saveEffect(effect) }

    suspend fun saveEffects(effects: List<ArEffect>) = withContext(ioDispatcher) { effectDao.saveEffects(effects) }

    suspend fun deleteEffect(effect: ArEffect) = withContext(ioDispatcher) { effectDao.deleteEffect(effect) }

    suspend fun deleteInitialEffects() = withContext(ioDispatcher) { effectDao.deleteInitialEffects() }

    /**
     * No dispatcher switch here: Room runs LiveData queries off the main thread itself, and map is
     * applied to each new value on the main thread.
     */
    fun observeEffects(): LiveData<EffectsLoadingResult<List<ArEffect>>> =
        effectDao.observeEffects().map { EffectsLoadingResult.Success(it) }

    /**
     * Emits Error whenever the row is absent, including after a delete, so observers see a removed
     * effect as not found.
     */
    fun observeEffect(effectName: String): LiveData<EffectsLoadingResult<ArEffect>> =
        effectDao.observeEffect(effectName).map { effect ->
            effect?.let { EffectsLoadingResult.Success(it) } ?: EffectsLoadingResult.Error(EffectNotFoundException(effectName))
        }
}
