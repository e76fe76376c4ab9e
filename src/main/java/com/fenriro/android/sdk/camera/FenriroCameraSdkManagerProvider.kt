/*
 * Lazily builds a camera SDK manager from the context, effect player provider and
 * picture-in-picture provider, and caches it so provide() returns that same instance until clear()
 * releases it, clears the camera effect player and drops the cache.
 */
package com.fenriro.android.sdk.camera

import android.content.Context
import android.util.Log
import com.fenriro.sdk.core.AREffectPlayerProvider
import com.fenriro.sdk.core.pip.PictureInPictureProvider

class FenriroCameraSdkManagerProvider(
    private val context: Context,
    private val effectPlayerProvider: AREffectPlayerProvider,
    private val pipProvider: PictureInPictureProvider,
) : CameraSdkManagerProvider {

    private var sdkManager: CameraSdkManager? = null

    override fun provide(): CameraSdkManager = sdkManager ?: createSdkManager().also {
        sdkManager = it
    }

    override fun clear() {
        sdkManager?.release()
        effectPlayerProvider.clearCameraEffectPlayer()
        // Nulling the reference last makes the next provide() build a fresh manager.
        sdkManager = null
        Log.d("testing", "release sdkManager")
    }

    private fun createSdkManager(): FenriroCameraSdkManager {
        val sdkManager =
            FenriroCameraSdkManager.createInstance(context, effectPlayerProvider, pipProvider)
        Log.d("testing", "createSdkManager")
        return sdkManager
    }
}
