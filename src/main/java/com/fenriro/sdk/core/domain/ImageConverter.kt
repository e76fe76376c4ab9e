/*
 * Downscales an image from a content Uri into a JPEG file in the app cache directory. convert
 * picks a target size from the resolution and aspect-ratio providers. It then decodes with a
 * power-of-two sample size from decodePicture and calculateScaleMultiplier, applies the EXIF
 * rotation and writes the result. It returns Uri.EMPTY when the source cannot be opened or the
 * write fails, and the source Uri itself when decoding fails.
 */
package com.fenriro.sdk.core.domain

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import android.os.ParcelFileDescriptor
import androidx.core.net.toUri
import androidx.exifinterface.media.ExifInterface
import com.fenriro.sdk.core.MediaResolutionProvider
import com.fenriro.sdk.core.MediaSizeResolver
import com.fenriro.sdk.core.ext.obtainReadFileDescriptor
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/**
 * This class downscale original image.
 *   1. Get image sizes
 *   2. Decode bitmap with subsampling
 *   3. Save bitmap to temp cash dir
 *   All images supported by this converter would be saved as '.jpg' file.
 */
class ImageConverter(
    private val context: Context,
    private val mediaSizeResolver: MediaSizeResolver,
    private val mediaResolutionProvider: MediaResolutionProvider,
    private val aspectRatioProvider: AspectRatioProvider
) {

    fun convert(sourceUri: Uri): Uri {
        // The nanoTime name keeps each output file distinct; the file exists before any decoding,
        // so every failure path below deletes it.
        val outputFile = File(context.cacheDir, "${System.nanoTime()}.jpg")
        outputFile.createNewFile()

        val optimalMaxSize = mediaResolutionProvider.provideOptimalCameraPreviewSize()
        val optimalSize = mediaSizeResolver.resolveSize(
            optimalMaxSize,
            aspectRatioProvider.provide()
        )

        val descriptor =
            context.obtainReadFileDescriptor(sourceUri) ?: run {
                outputFile.delete()
                return Uri.EMPTY
            }
        // A null bitmap means the image could not be decoded; the original Uri is then returned
        // unchanged rather than Uri.EMPTY.
        val bitmap =
            descriptor.use { decodePicture(it, optimalSize.width, optimalSize.height) }
                ?: run {
                    outputFile.delete()
                    return sourceUri
                }

        // A second descriptor is opened because use closed the first one; if it cannot be opened,
        // the rotation falls back to 0.
        val exif = context.obtainReadFileDescriptor(sourceUri)
            ?.use { ExifInterface(it.fileDescriptor).rotationDegrees }
            ?: 0
        val resultBitmap = if (exif != 0) {
            val matrix = Matrix()
            matrix.preRotate(exif.toFloat())
            // The rotated copy is built with filtering off; the unrotated bitmap is kept only when
            // the rotation is 0.
            Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, false)
        } else {
            bitmap
        }

        try {
            FileOutputStream(outputFile).use {
                // Every source format ends up as a JPEG at quality 100, matching the .jpg file
                // name.
                resultBitmap.compress(Bitmap.CompressFormat.JPEG, 100, it)
            }
        } catch (e: IOException) {
            outputFile.delete()
            return Uri.EMPTY
        }
        return outputFile.toUri()
    }

    private fun decodePicture(
        descriptor: ParcelFileDescriptor,
        maxWidth: Int,
        maxHeight: Int
    ): Bitmap? {
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        // This first pass only fills outWidth and outHeight, without allocating pixels.
        BitmapFactory.decodeFileDescriptor(descriptor.fileDescriptor, null, options)

        val scale = calculateScaleMultiplier(options.outWidth, options.outHeight, maxWidth, maxHeight)

        options.inSampleSize = scale
        options.inJustDecodeBounds = false
        return BitmapFactory.decodeFileDescriptor(descriptor.fileDescriptor, null, options)
    }

    private fun calculateScaleMultiplier(
        srcWidth: Int,
        srcHeight: Int,
        maxWidth: Int,
        maxHeight: Int
    ): Int {
        var scale = 1
        if (srcHeight > maxHeight || srcWidth > maxWidth) {
            val halfHeight: Int = srcHeight / 2
            val halfWidth: Int = srcWidth / 2
            // Doubling stops before either half dimension would drop below the target. For
            // 4000x3000 into 1000x750, the halves are 2000x1500: scale 1 passes, scale 2 passes
            // with 1000x750, and scale 4 fails, giving 4 and a 1000x750 decode.
            while (halfHeight / scale >= maxHeight && halfWidth / scale >= maxWidth) {
                scale *= 2
            }
        }
        return scale
    }
}
