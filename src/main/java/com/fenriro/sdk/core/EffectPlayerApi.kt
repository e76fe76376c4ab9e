package com.fenriro.sdk.core

/** Told when an effect that was loaded asynchronously becomes active. */
fun interface OnEffectActivatedListener {
    fun onEffectActivated(path: String)
}

/** Hands touches on the preview to the effect player. */
interface EditorInputManager {
    fun onTouchesBegan(touches: Map<Long, com.fenriro.sdk.core.params.TouchParams>)
    fun onTouchesMoved(touches: Map<Long, com.fenriro.sdk.core.params.TouchParams>)
    fun onTouchesEnded(touches: Map<Long, com.fenriro.sdk.core.params.TouchParams>)
    fun onTouchesCancelled(touches: Map<Long, com.fenriro.sdk.core.params.TouchParams>)
}

/** Starts and stops the face recognition that AR effects rely on. */
interface EditorUtilityManager {
    fun initialize()
    fun release()
}

/** The utility manager of a device or licence without face AR: nothing to start. */
class EmptyUtilityManager : EditorUtilityManager {
    override fun initialize() {}
    override fun release() {}
}

/** Gives the camera's effect player, an AR one where the device and licence allow it. */
interface AREffectPlayerProvider {
    fun provideCameraEffectPlayer(): EditorEffectPlayer
    fun clearCameraEffectPlayer()
    fun canApplyEffects(): Boolean
}
