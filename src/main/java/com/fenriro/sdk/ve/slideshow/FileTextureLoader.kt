/*
 * Decodes an image from a file descriptor and applies its EXIF orientation. It then scales the
 * image to the video size and uploads it into the given GL texture. The descriptor is closed after
 * one load, so a second call would read a closed descriptor. The returned size is the decoded
 * size, before rotation and scaling.
 */
package com.fenriro.sdk.ve.slideshow

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.os.ParcelFileDescriptor
import android.util.Log
import android.util.Size

import androidx.exifinterface.media.ExifInterface

import com.fenriro.sdk.core.gl.BnBGLUtils

class FileTextureLoader(private val parcelFd: ParcelFileDescriptor?, private val videoSize: Size) :
    TextureLoader {
    override fun load(textureID: Int, scaler: Scaler): Size? {
        // A null descriptor fails at once, so the loader is usable only with an open file.
        parcelFd ?: throw RuntimeException("Error load image")
        // use closes the descriptor when the block ends, whether it returns or throws.
        return parcelFd.use {
            val fd = it.fileDescriptor
            val bitmap = BitmapFactory.decodeFileDescriptor(fd)
            // This is captured before rotation, so a 90-degree EXIF image reports its stored width
            // and height, not its displayed ones.
            val resultSize = Size(bitmap.width, bitmap.height)
            val exif = ExifInterface(fd)
            val rotation = exif.getAttributeInt(
                ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL
            )
            val rotated = rotateBitmap(rotation, bitmap)
            // The scaler recycles the rotated bitmap, and only the scaled copy reaches the
            // texture.
            BnBGLUtils.loadTextureBitmap(textureID, scaler.scale(videoSize, rotated, true), true)
            resultSize
        }
    }

    private fun rotateBitmap(orientation: Int, bitmap: Bitmap): Bitmap {
        val matrix = Matrix()
        // Each flip or transpose case combines a rotation with a mirror applied after it through
        // postScale.
        when (orientation) {
            ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.setScale(-1F, 1F)
            ExifInterface.ORIENTATION_ROTATE_180 -> matrix.setRotate(180F)
            ExifInterface.ORIENTATION_FLIP_VERTICAL -> {
                matrix.setRotate(180F)
                matrix.postScale(-1F, 1F)
            }
            ExifInterface.ORIENTATION_TRANSPOSE -> {
                matrix.setRotate(90F)
                matrix.postScale(-1F, 1F)
            }
            ExifInterface.ORIENTATION_ROTATE_90 -> matrix.setRotate(90F)
            ExifInterface.ORIENTATION_TRANSVERSE -> {
                matrix.setRotate(-90F)
                matrix.postScale(-1F, 1F)
            }
            ExifInterface.ORIENTATION_ROTATE_270 -> matrix.setRotate(-90F)
            else -> return bitmap
        }
        var bitmapRotated = bitmap
        // If allocation runs out of memory, the original unrotated bitmap is returned and is not
        // recycled.
        try {
            bitmapRotated = Bitmap.createBitmap(
                bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true
            )
            bitmap.recycle()
        } catch (e: OutOfMemoryError) {
            Log.d("SlideShowTask", "Create Bitmap: ${e.message}")
        }
        return bitmapRotated
    }
}
