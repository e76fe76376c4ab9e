package com.fenriro.sdk.cameraui.ui

import android.graphics.Bitmap
import android.net.Uri
import com.fenriro.sdk.core.domain.VideoSourceType
import com.fenriro.sdk.core.media.MediaFileNameHelper
import com.fenriro.sdk.core.ui.Event
import java.io.IOException

suspend fun CameraViewModel.makeVideoFromBitmapCoroutine(picture: Bitmap) {
    // A null result skips saving and posting, but the state still returns to Idle.
    imageToVideoMaker.createFromBitmap(picture)?.also { generatedVideoFileData ->

        val pipUri = pipSourceParams?.params?.uri
        val isPipVideo = pipUri != null
        // Non-PiP videos made from a still are saved as CAMERA_SLIDESHOW, not CAMERA.
        cameraSessionHelper.saveRecording(
            videoMetaUri = generatedVideoFileData.sourceUri,
            arEffectsInfo = prepareEffectsForSerialization(),
            isPipMode = isPipVideo,
            videoSourceType = if (isPipVideo) VideoSourceType.PIP else VideoSourceType.CAMERA_SLIDESHOW
        )

        try {
            // An IOException leaves the recording saved but posts no video event.
            val tempTakenPhotoFile = MediaFileNameHelper.convertVideoUriToImageFile(generatedVideoFileData.sourceUri, "png")
            tempTakenPhotoFile.outputStream().use { out ->
                // PNG is a lossless format, the compression factor (100) is ignored
                picture.compress(Bitmap.CompressFormat.PNG, 100, out)
            }
            generatedVideoFileData.imageSourceUri = Uri.fromFile(tempTakenPhotoFile)
            generatedVideoData.postValue(Event(generatedVideoFileData))
        } catch (e: IOException) {
            takePhotoAlertReason.value = Event(e)
        }
    }

    // Runs on every path, including a null video and an IOException.
    setPhotoCapturingState(PhotoState.Idle)
}
