package com.fenriro.sdk.cameraui.data

/**
 * The length in ms of the clip that a taken photo becomes.
 */
interface SlideshowVideoDurationProvider {
    val slideshowVideoDuration: Long
}
