package com.fenriro.sdk.ve.thumbs

import android.net.Uri
import android.os.ParcelUuid
import com.fenriro.sdk.core.Rotation

/**
 * What a thumb collector is asked for: the thumb size and count per screen, and the clips.
 */
data class ThumbRequestParams(
    val config: ThumbsConfig,
    val videoRequestParams: List<ThumbVideoRequestParams>
) {

    /**
     * @param numPerScreen thumbs over one screen, which spans maxTotalDurationMs of video
     * @param fillEntireScreen shorter clips are spread over the whole screen
     */
    data class ThumbsConfig(
        val width: Int,
        val height: Int,
        val numPerScreen: Int,
        val maxTotalDurationMs: Long,
        val fillEntireScreen: Boolean = true
    )

    data class ThumbVideoRequestParams(
        val uuid: ParcelUuid,
        val sourceUri: Uri,
        val videoTimeRangeMs: LongRange,
        val rotation: Rotation = Rotation.ROTATION_0
    )
}
