package com.fenriro.sdk.core.pip

/**
 * One frame of a picture-in-picture source: its texture (an external OES texture or a 2D one),
 * the texture's transform and the frame size.
 */
class PictureInPictureDrawData(
    val textureId: Int,
    val isTextureExternal: Boolean,
    val isFlipVertical: Boolean,
    val textureMatrix: FloatArray,
    val width: Int,
    val height: Int
)
