package com.fenriro.sdk.cameraui.ui

/**
 * Describes the current state of the video recording process
 */
sealed class VideoRecordingState {

    /**
     * State before/after video recording
     */
    object Idle : VideoRecordingState()

    /**
     * State on video recording start
     */
    object StartPending : VideoRecordingState()

    /**
     * Video recording countdown timer started
     */
    object Countdown : VideoRecordingState()

    /**
     * State on video recording stop
     */
    object StopPending : VideoRecordingState()

    /**
     * Video is being recorded
     */
    object Recording : VideoRecordingState()
}
