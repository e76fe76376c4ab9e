package com.fenriro.sdk.cameraui.ui

import com.fenriro.sdk.cameraui.data.TimerEntry

/**
 * Describes the current state of camera screen
 */
sealed class CameraViewState {
    /**
     * Default state. Nothing happens on camera screen or only Face AR masks changed
     *
     * @property states describes visibility of all effect buttons on the screen
     */
    class Normal(val states: OverlayViewsStates = OverlayViewsStates()) : CameraViewState()

    /**
     * Shown Face AR masks selection screen. Other effects are hidden.
     *
     * @property states describes visibility of all effect buttons on the screen
     */
    class ToggleMasks(val states: OverlayViewsStates = OverlayViewsStates()) : CameraViewState()

    /**
     * Shown color effects selection screen. Other effects are hidden.
     *
     * @property states describes visibility of all effect buttons on the screen
     */
    class ToggleColorEffects(val states: OverlayViewsStates = OverlayViewsStates()) : CameraViewState()

    /**
     * Shown speed options selection screen.
     */
    object SpeedOptionsOpen : CameraViewState()

    /**
     * Shown timer settings screen.
     *
     * @property states describes visibility of all effect buttons on the screen
     */
    class TimerOpen(val states: OverlayViewsStates = OverlayViewsStates()) : CameraViewState()

    /**
     * Shown Picture-in-Picture settings screen.
     *
     * @property states describes visibility of all effect buttons on the screen
     */
    class PipSettingsOpen(val states: OverlayViewsStates = OverlayViewsStates()) : CameraViewState()

    /**
     * Recording of video started.
     *
     * @property states describes visibility of all effect buttons on the screen
     */
    class RecordingVideo(val states: OverlayViewsStates = OverlayViewsStates()) : CameraViewState()

    /**
     * Recording of video with timer started.
     *
     * @property timerEntry timer mode
     * @property states describes visibility of all effect buttons on the screen
     * */
    class RecordingWithTimerVideo(
        val timerEntry: TimerEntry,
        val states: OverlayViewsStates = OverlayViewsStates()
    ) : CameraViewState()

    /**
     * Capturing of photo started.
     *
     * @property states describes visibility of all effect buttons on the screen
     */
    class CapturingPhoto(val states: OverlayViewsStates = OverlayViewsStates()) : CameraViewState()

    /**
     * Photo capturing with timer started.
     *
     * @property timerEntry the timer used for photo capturing
     * @property states describes visibility of all effect buttons on the screen
     */
    class CapturingWithTimerPhoto(
        val timerEntry: TimerEntry,
        val states: OverlayViewsStates = OverlayViewsStates()
    ) : CameraViewState()
}
