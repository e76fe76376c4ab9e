/*
 * Persists camera session state (the camera track, the maximum camera video duration, recordings
 * and their effects) by passing it to SessionJsonSerializer together with the sessionParamsFile
 * taken from EditorSessionHelper. Each call reads that file property again, so every method works
 * on whatever file the helper names at the time of the call.
 */
package com.fenriro.sdk.veui.data

import android.net.Uri
import com.fenriro.sdk.core.data.SessionSerializer
import com.fenriro.sdk.core.domain.SerializableCameraRecording
import com.fenriro.sdk.core.domain.SerializableCameraTrackParams
import com.fenriro.sdk.core.domain.VideoSourceType

class CameraSessionSerializer(
    private val editorSessionHelper: EditorSessionHelper
) : SessionSerializer {
    override fun serializeCameraTrack(value: SerializableCameraTrackParams?) {
        val file = editorSessionHelper.sessionParamsFile
        SessionJsonSerializer.serialize(file, value)
    }

    override fun deserializeCameraTrack(): SerializableCameraTrackParams? {
        val file = editorSessionHelper.sessionParamsFile
        return SessionJsonSerializer.deserializeCameraTrack(file)
    }

    override fun saveMaxCameraVideoDuration(maxCameraVideoDuration: Long) {
        val file = editorSessionHelper.sessionParamsFile
        SessionJsonSerializer.serialize(file, maxCameraVideoDuration)
    }

    override fun getMaxCameraVideoDuration(): Long? {
        val file = editorSessionHelper.sessionParamsFile
        return SessionJsonSerializer.deserializeMaxCameraVideoDuration(file)
    }

    override fun saveRecording(
        uri: Uri,
        effects: List<String>,
        isPipApplied: Boolean,
        type: VideoSourceType
    ) {
        // Only the last path segment of the Uri is stored, and a Uri without one is skipped
        // without writing anything; removeRecording matches on the same segment.
        uri.lastPathSegment?.also { path ->
            val file = editorSessionHelper.sessionParamsFile
            val cameraRecording = SerializableCameraRecording(
                path,
                effects,
                isPipApplied,
                type
            )
            SessionJsonSerializer.serialize(file, cameraRecording)
        }
    }

    override fun removeRecording(uri: Uri) {
        val path = uri.lastPathSegment
        if (path != null) {
            SessionJsonSerializer.removeCameraRecording(editorSessionHelper.sessionParamsFile, path)
        }
    }

    override fun clearRecordings() {
        SessionJsonSerializer.clearCameraRecordings(editorSessionHelper.sessionParamsFile)
    }

    override fun deserializeCameraEffects(withTypes: Boolean): List<String> {
        return SessionJsonSerializer.deserializeCameraEffects(editorSessionHelper.sessionParamsFile)
            .map {
                // Without types, the text up to and including the last colon is dropped, so
                // "mask:Rain" becomes "Rain"; an entry with no colon comes back unchanged.
                if (withTypes) it else it.substringAfterLast(":")
            }
    }
}
