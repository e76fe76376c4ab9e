package com.fenriro.sdk.cameraui.data

import com.fenriro.sdk.core.data.ViewProvider

/**
 * Video and photo states are set separately; the callbacks below report when the matching
 * animations start or end.
 */
interface CameraRecordingAnimationProvider : ViewProvider {

    /**
     * View states related to the video recording process:
     *          - Idle -  no video is being recorded
     *          - StartRecord - video recording has started
     *          - StopRecord - video recording is about to be stopped
     */
    sealed class VideoState {
        /**
         * Only StartRecord carries durations; the other states are singletons with no data.
         */
        object Idle : VideoState()
        /**
         * @param maxDurationMs total video max duration
         * @param availableDurationMs available duration left for recording
         */
        data class StartRecord(val maxDurationMs: Long, val availableDurationMs: Long) : VideoState()
        object StopRecord : VideoState()
    }

    /**
     * Photo counterpart of VideoState, set through setRecordingPhotoState.
     */
    sealed class PhotoState {
        object Idle : PhotoState()
        object StopCountdown : PhotoState()
        object Capture : PhotoState()
        object Countdown : PhotoState()
        object CountdownCapture : PhotoState()
    }

    /**
     * Set the current recording video state,
     * [VideoState] determines the current recording process state
     *
     * @param state see [VideoState]
     */
    fun setRecordingVideoState(state: VideoState)

    /**
     * Set the current recording photo state,
     * [PhotoState] determines the current recording process state
     *
     * @param state see [PhotoState]
     */
    fun setRecordingPhotoState(state: PhotoState)

    /**
     * Pause and resume animate a running recording without passing a new VideoState.
     */
    fun animateResumeRecording()

    fun animatePauseRecording()

    /**
     * Sets a callback that will be called at start recording animation event
     */
    fun setOnStartRecordingAnimationCallback(callback: () -> Unit)

    /**
     * Sets a callback that will be called at end recording animation event
     */
    fun setOnEndRecordingAnimationCallback(callback: (Boolean) -> Unit)

    /**
     * Sets a callback that will be called at end taken picture animation event
     */
    fun setOnEndTakenPictureAnimationCallback(callback: () -> Unit)
}
