package com.fenriro.sdk.cameraui.domain

import com.fenriro.sdk.core.pip.PictureInPictureSourceParams

/**
 * A checked picture-in-picture video and its length.
 */
data class PipSourceParams(val params: PictureInPictureSourceParams, val durationMs: Long)
