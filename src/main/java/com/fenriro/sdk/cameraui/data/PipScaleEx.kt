package com.fenriro.sdk.cameraui.data

import android.graphics.PointF
import android.util.Size

/**
 * Maps a point given in pixels of [screenSize] to the same place in [drawSize], each axis on its
 * own: (100, 200) on a 1080x1920 screen is (50, 100) in a 540x960 frame.
 */
fun scaleInSize(screenSize: Size, point: PointF, drawSize: Size): PointF = PointF(
    point.x * drawSize.width / screenSize.width,
    point.y * drawSize.height / screenSize.height
)
