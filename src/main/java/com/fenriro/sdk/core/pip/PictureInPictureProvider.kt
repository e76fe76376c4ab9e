package com.fenriro.sdk.core.pip

import android.content.Context
import com.fenriro.sdk.core.gl.EglCore

/**
 * Gives the camera the video source played beside it, drawn in the GL context shared with
 * [sharedEglCore]; null when there is none.
 */
interface PictureInPictureProvider {
    fun providePictureInPictureVideoSource(context: Context, sharedEglCore: EglCore): PictureInPictureSource?
}
