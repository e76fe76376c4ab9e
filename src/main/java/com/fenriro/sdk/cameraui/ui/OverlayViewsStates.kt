/*
 * Holds one immutable set of overlay control settings, which every CameraViewState variant except
 * SpeedOptionsOpen carries to describe the camera screen.
 */
package com.fenriro.sdk.cameraui.ui

import android.view.View

/**
 * Three fields take View visibility constants instead of Booleans; with no arguments, every
 * Boolean is false and every Int is View.GONE.
 */
class OverlayViewsStates(
    val recordBtnState: Boolean = false,
    val speedState: Boolean = false,
    val musicState: Boolean = false,
    val microphoneState: Boolean = false,
    val pipState: Boolean = false,
    val recordingModeState: Int = View.GONE,
    val debugInfoState: Boolean = false,
    val timerState: Boolean = false,
    val cameraSwitchState: Boolean = false,
    val flashlightState: Boolean = false,
    val timelineRecorderState: Int = View.GONE,
    val beautyState: Boolean = false,
    val masksState: Boolean = false,
    val colorsState: Boolean = false,
    val deleteLastState: Boolean = false,
    val galleryState: Boolean = false,
    val nextState: Boolean = false,
    val closeState: Int = View.GONE,
    val remainingTimeState: Boolean = false,
)
