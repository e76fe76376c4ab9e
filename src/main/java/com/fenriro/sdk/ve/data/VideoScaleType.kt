package com.fenriro.sdk.ve.data

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * How a frame is fitted into the draw size: whole, on a background, or cropped to fill it.
 */
sealed class VideoScaleType : Parcelable {
    @Parcelize
    data class CenterInside(val backgroundType: VideoBackgroundType) : VideoScaleType()

    @Parcelize
    object CenterCrop : VideoScaleType()
}
