package com.fenriro.sdk.core.data

import android.net.Uri

import com.fenriro.sdk.core.domain.SerializableCameraTrackParams
import com.fenriro.sdk.core.domain.VideoSourceType

/** Helper class. Serialize video parts and other session data to repository */
interface SessionSerializer {
    /** Removes a recording */
    fun removeRecording(uri: Uri)

    /** Clears all recordings*/
    fun clearRecordings()

    /** Serialize video to the repository */
    fun saveRecording(
        uri: Uri,
        effects: List<String>,
        isPipApplied: Boolean,
        type: VideoSourceType
    )

    /**
     * Save maximum camera track duration.
     */
    fun saveMaxCameraVideoDuration(maxCameraVideoDuration: Long)

    /**
     * Counterpart to saveMaxCameraVideoDuration. The result is nullable, so callers must handle
     * the case where no duration is available rather than assume a saved value exists.
     */
    fun getMaxCameraVideoDuration(): Long?

    /** Serialize track to the repository */
    fun serializeCameraTrack(value: SerializableCameraTrackParams?)

    /** Deserialize camera effects */
    fun deserializeCameraEffects(withTypes: Boolean = true): List<String>

    /** Deserialize [SerializableCameraTrackParams] */
    fun deserializeCameraTrack(): SerializableCameraTrackParams?
}
