package com.fenriro.sdk.cameraui.ui

import android.util.Size

/**
 * Where the camera picture sits on the screen: its top inset and the size it is drawn at.
 */
data class ScreenSizeParams(val topOffset: Int, val renderSize: Size)
