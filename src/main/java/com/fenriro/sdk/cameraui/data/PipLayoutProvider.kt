package com.fenriro.sdk.cameraui.data

import android.util.Size

/**
 * The picture-in-picture layouts for a screen of the given size below the given inset.
 */
interface PipLayoutProvider {
    fun provide(topOffsetPx: Int, renderSize: Size): List<EditorPipLayoutSettings>
}
