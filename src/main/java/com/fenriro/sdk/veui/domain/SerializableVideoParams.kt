/*
 * Plain data describing a video as its list of source clips plus a list of transitions held as
 * strings.
 */
package com.fenriro.sdk.veui.domain

import android.net.Uri
import com.fenriro.sdk.core.Rotation
import com.fenriro.sdk.core.domain.VideoSourceType

data class SerializableVideoParams(
    val sources: List<SerializableVideoSourceParams>,
    val transitions: List<String>
) {
    /**
     * One clip: its trim range and duration in milliseconds, rotation, source type and a
     * picture-in-picture flag.
     */
    data class SerializableVideoSourceParams(
        val sourceUri: Uri,
        val fromPositionMs: Long,
        val toPositionMs: Long,
        val durationMs: Long,
        val rotation: Rotation,
        val type: VideoSourceType,
        val pipApplied: Boolean
    )
}
