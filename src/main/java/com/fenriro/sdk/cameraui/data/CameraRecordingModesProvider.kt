package com.fenriro.sdk.cameraui.data

import com.fenriro.sdk.cameraui.ui.RecordMode

/**
 * The recording modes (video, photo) that the screen offers.
 */
interface CameraRecordingModesProvider {
    var availableModes: Set<RecordMode>
}
