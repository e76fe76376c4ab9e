package com.fenriro.sdk.cameraui.data

import android.net.Uri
import com.fenriro.sdk.core.data.Session
import com.fenriro.sdk.core.domain.VideoSourceType
import com.fenriro.sdk.core.media.VideoDetails
import java.io.File
import java.util.Stack

/**
 * Interface that represents storing current related objects during app launch
 */
interface CameraSessionHelper {

    /**
     * Chain or stack of sessions.
     */
    val lastSession: Stack<Session>

    /**
     * The current session
     */
    val currentSession: Session?

    /**
     * Ensures that provided video duration [totalDurationMs] fits in available storage space
     * configured in [cameraRecordingsStorage]
     * The other parameter [speed] wants you to specify which speed is targeted for recording
     */
    fun hasEnoughSpace(totalDurationMs: Long, speed: Float = 1f): Boolean

    /**
     * Where you normally store all video recordings data (audio, video and thumbnail image)
     */
    val cameraRecordingsStorage: File

    /**
     * Persistently saves clip to the storage
     */
    fun saveRecording(
        uri: Uri,
        effects: List<String>,
        pipApplied: Boolean,
        type: VideoSourceType
    )

    /**
     * Removes saved video clip data from storage
     */
    fun deleteRecording(videoDetails: VideoDetails)

    /**
     * Removes all saved video clip data from storage
     */
    fun clearAllRecordings(): Boolean

    /**
     * Retrieve last saved max video duration
     *
     * @return The last saved max video duration
     */
    fun getMaxCameraVideoDuration(): Long?

    /**
     * Save max camera video duration locally
     *
     * @param maxCameraVideoDuration The long max camera video duration time (ms)
     */
    fun saveMaxCameraVideoDuration(maxCameraVideoDuration: Long)
}
