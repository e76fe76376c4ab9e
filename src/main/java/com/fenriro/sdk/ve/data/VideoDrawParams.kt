package com.fenriro.sdk.ve.data

import android.graphics.RectF
import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * @param normalizedCropRect the part of the frame to draw, in 0..1 of its width and height
 */
@Parcelize
data class VideoDrawParams(
    val scaleType: VideoScaleType,
    val normalizedCropRect: RectF = RectF(0f, 0f, 1f, 1f)
) : Parcelable {
    companion object {
        @JvmStatic
        @get:JvmName("getDefault")
        val DEFAULT = VideoDrawParams(VideoScaleType.CenterInside(VideoBackgroundType.Black))
    }
}
