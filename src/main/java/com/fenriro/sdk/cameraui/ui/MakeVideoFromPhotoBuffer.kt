/*
 * Turns a raw pixel buffer into a Bitmap, hands it to makeVideoFromBitmap, then posts it to
 * takenPhotoData as an Event.
 */
package com.fenriro.sdk.cameraui.ui

import android.graphics.Bitmap
import com.fenriro.sdk.core.ui.Event
import java.nio.ByteBuffer

private fun CameraViewModel.makeVideoFromPhotoBuffer(
    width: Int,
    height: Int,
    photo: ByteBuffer
) {
    // ARGB_8888 uses 4 bytes per pixel, so the buffer needs width*height*4 bytes; for example,
    // 1280x720 needs 3,686,400.
    Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).let { bitmap ->
        bitmap.copyPixelsFromBuffer(photo)

        makeVideoFromBitmap(bitmap)

        takenPhotoData.postValue(Event(bitmap))
    }
}
