package com.fenriro.android.sdk.camera

import android.hardware.camera2.CameraCharacteristics

/**
 * Which camera to open; [value] is the LENS_FACING constant it matches (NONE matches none).
 */
enum class Facing(val value: Int) {
    NONE(-1),
    FRONT(CameraCharacteristics.LENS_FACING_FRONT),
    BACK(CameraCharacteristics.LENS_FACING_BACK);

    /** The other camera: FRONT and BACK swap, NONE stays. */
    fun opposite(): Facing = when (this) {
        FRONT -> BACK
        BACK -> FRONT
        NONE -> NONE
    }
}
