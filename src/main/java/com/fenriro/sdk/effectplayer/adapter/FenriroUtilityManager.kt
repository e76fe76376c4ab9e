/*
 * Adapts the native UtilityManager to the EditorUtilityManager interface, loading the native
 * library when the class is initialized and registering the context on construction.
 */
package com.fenriro.sdk.effectplayer.adapter

import android.content.Context
import com.fenriro.sdk.core.EditorUtilityManager
import com.fenriro.sdk.recognizer.UtilityManager
import com.fenriro.sdk.utils.ContextProvider

class FenriroUtilityManager(
    private val context: Context,
    private val effectPlayerResourceManager: EffectPlayerResourceManager,
    private val faceArToken: String
) : EditorUtilityManager {
    companion object {
        private const val TAG = "FenriroUtilityManager"

        init {
            System.loadLibrary("fenriro")
        }
    }

    init {
        ContextProvider.setContext(context)
    }

    override fun initialize() {
        // Resources must be extracted before native initialization, which receives their folder as
        // its only path.
        effectPlayerResourceManager.init()

        UtilityManager.initialize(
            arrayListOf(effectPlayerResourceManager.effectResourcesDir.absolutePath),
            faceArToken
        )

    }

    override fun release() {
        UtilityManager.release()
    }
}
