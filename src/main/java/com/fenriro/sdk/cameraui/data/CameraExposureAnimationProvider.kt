package com.fenriro.sdk.cameraui.data

import android.content.Context
import android.view.View

/**
 * The mark shown where the user tapped to set the exposure.
 */
interface CameraExposureAnimationProvider {
    fun provideView(context: Context): View

    fun animateStartExposure()

    fun animateCancelExposure()
}
