/*
 * Hands out the repository and starts preparing its initial effects in the background on the given
 * dispatcher.
 */
package com.fenriro.sdk.arcloud.data.source

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

internal class ArEffectsRepositoryProvider(private val arEffectsRepository: ArEffectsRepository,
                                           private val ioDispatcher: CoroutineDispatcher
) {
    fun provide() = arEffectsRepository.also {
        // GlobalScope is tied to no lifecycle. provide returns before preparation finishes, and
        // each call starts a new preparation.
        GlobalScope.launch(ioDispatcher) {
            it.prepareInitialEffects()
        }
    }
}
