package com.fenriro.sdk.ve.domain

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * The ranges of one editing session in play order, passed between the screens.
 */
@Parcelize
data class VideoRangeList(val data: List<VideoRecordRange>) : Parcelable

fun VideoRangeList.containsPipVideo(): Boolean = data.isPipApplied()
