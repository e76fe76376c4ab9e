package com.fenriro.sdk.core.domain

import android.graphics.Bitmap
import android.net.Uri
import com.fenriro.sdk.core.media.VideoDetails

/**
 * Makes a short video of a still picture; null when it can't be made.
 */
interface ImageToVideoMaker {
    suspend fun createFromBitmap(picture: Bitmap): VideoDetails?

    suspend fun createFromUri(picture: Uri): VideoDetails?

    /** Cancels the videos being made. */
    fun cancelCreateVideo()
}
