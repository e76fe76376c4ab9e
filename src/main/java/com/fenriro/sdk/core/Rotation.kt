package com.fenriro.sdk.core

/**
 * Clockwise rotation of a video or picture, in degrees.
 */
enum class Rotation(val angle: Int) {
    ROTATION_0(0),
    ROTATION_90(90),
    ROTATION_180(180),
    ROTATION_270(270);

    /** The next rotation clockwise by 90 degrees; 270 turns to 0. */
    fun rotate(): Rotation = fromAngle((angle + 90) % 360)

    companion object {
        /** The rotation of the given angle; an angle that is no multiple of 90 gives ROTATION_0. */
        fun fromAngle(angle: Int): Rotation = values().firstOrNull { it.angle == angle } ?: ROTATION_0
    }
}
