package com.fenriro.sdk.cameraui.ui

import android.net.Uri
import com.fenriro.sdk.core.domain.VideoSourceType
import java.io.File

internal suspend fun CameraViewModel.cameraCallbackVideoRecordingFinishedCoroutine(videoFile: File) {
    val pipUri = pipSourceParams?.params?.uri
    // Any PiP URI marks the recording as PiP; otherwise it counts as a camera recording.
    val isPipVideo = pipUri != null

    cameraSessionHelper.saveRecording(
        videoMetaUri = Uri.fromFile(videoFile),
        arEffectsInfo = prepareEffectsForSerialization(),
        isPipMode = isPipVideo,
        videoSourceType = if (isPipVideo) VideoSourceType.PIP else VideoSourceType.CAMERA
    )
}
