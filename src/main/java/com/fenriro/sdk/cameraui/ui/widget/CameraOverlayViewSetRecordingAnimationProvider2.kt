package com.fenriro.sdk.cameraui.ui.widget

import com.fenriro.sdk.cameraui.R
import com.fenriro.sdk.cameraui.data.CameraRecordingAnimationProvider

internal class CameraOverlayViewSetRecordingAnimationProvider2(
    private val provider: CameraRecordingAnimationProvider,
    private val view: CameraOverlayView
) : (Boolean) -> Unit {

    /**
     * Acts only on true; false leaves provider and recorder untouched. Without actionCallback the
     * recorder stops with a zero minimum chunk.
     */
    override fun invoke(state: Boolean) {
        if (state) {
            provider.recordingVideoState = CameraRecordingAnimationProvider.VideoState.Idle
            val recorderView = view.findViewById<TimeLineRecorderView>(R.id.cameraOverlayTimeLineRecorderView)
            recorderView.stop(view.actionCallback?.minChunkDurationMs ?: 0L)
        }
    }
}
