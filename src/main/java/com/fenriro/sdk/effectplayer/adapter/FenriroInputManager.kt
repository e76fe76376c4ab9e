/*
 * Adapts the editor's touch callbacks to the effect player's input manager. Each of the four touch
 * phases converts its map with toFenriro and forwards it under the same phase.
 */
package com.fenriro.sdk.effectplayer.adapter

import com.fenriro.sdk.core.EditorInputManager
import com.fenriro.sdk.core.params.TouchParams
import com.fenriro.sdk.effect_player.InputManager

/**
 * Passes touches on to the effect player's input manager.
 */
class FenriroInputManager(private val inputManager: InputManager) : EditorInputManager {

    override fun onTouchesBegan(touches: Map<Long, TouchParams>) = inputManager.onTouchesBegan(touches.toFenriro())

    override fun onTouchesMoved(touches: Map<Long, TouchParams>) = inputManager.onTouchesMoved(touches.toFenriro())

    override fun onTouchesEnded(touches: Map<Long, TouchParams>) = inputManager.onTouchesEnded(touches.toFenriro())

    override fun onTouchesCancelled(touches: Map<Long, TouchParams>) =
        inputManager.onTouchesCancelled(touches.toFenriro())

    /**
     * mapValues keeps the pointer-id keys and converts only each TouchParams value through
     * FenriroClassFactory.
     */
    private fun Map<Long, TouchParams>.toFenriro() = mapValues { FenriroClassFactory.createBunubaTouch(it.value) }
}
