/*
 * Turns file paths, drawable resources (by id or by name) and asset Uris into Bitmaps, and writes
 * a Bitmap back out as a compressed temporary file in cacheStorage. The loading methods return
 * null instead of a Bitmap when lookup or decoding fails.
 */
package com.fenriro.sdk.core.data

import android.content.Context
import android.content.res.AssetManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Log
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.graphics.drawable.toBitmap
import androidx.core.net.toUri
import com.fenriro.sdk.core.ui.ext.getDrawableResourceByName
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream

class BitmapLoader(
    val assetManager: AssetManager,
    val cacheStorage: File,
) {

    fun createBitmapFromPath(path: String): Bitmap? {
        // decodeFile returns null when the file is missing or cannot be decoded; default Options
        // decode at full size.
        return BitmapFactory.decodeFile(path, BitmapFactory.Options())
    }

    fun createBitmapFromResource(context: Context, resId: Int): Bitmap? {
        return createBitmapFromDrawable(context, resId)
    }

    fun createBitmapFromResourceName(context: Context, name: String): Bitmap? {
        return try {
            // A name with no matching resource yields null without any decoding.
            context.getDrawableResourceByName(name)?.let { resId ->
                createBitmapFromResource(context, resId)
            }
        } catch (e: IOException) {
            Log.w(TAG, "Cannot create bitmap from $name", e)
            null
        }
    }

    fun createBitmapFromAssets(uri: Uri): Bitmap? {
        // The Uri's string form is used as the asset path, and use closes the stream even if
        // decoding throws.
        return try {
            // AssetManager open local assets by their names
            assetManager.open(uri.toString()).use { inputStream ->
                decodeBitmap(inputStream)
            }
        } catch (t: Throwable) {
            // Any Throwable, including a missing asset, is logged without its exception and mapped
            // to null.
            Log.w(TAG, "Cannot create Bitmap from uri = $uri")
            null
        }
    }

    /**
     * The suffix comes from the format name, so PNG gives ".png"; creating or writing the file can
     * throw IOException.
     */
    @Throws(IOException::class)
    fun convertToFile(source: Bitmap, compressFormat: Bitmap.CompressFormat, quality: Int = 100): Uri {
        // create a temporary file in the cache storage
        val targetFile = File.createTempFile(
            /* prefix = */ "temp_photo_",
            /* suffix = */ ".${compressFormat.name.lowercase()}",
            /* directory = */ cacheStorage,
        ).apply {
            // The file is only marked for deletion when the VM exits, so it stays in cacheStorage
            // until then.
            deleteOnExit()
        }

        FileOutputStream(targetFile).use { fos ->
            source.compress(compressFormat, quality, fos)
        }
        return targetFile.toUri()
    }

    private fun createBitmapFromDrawable(context: Context, resId: Int): Bitmap? {
        // toBitmap renders the drawable at its intrinsic size.
        return AppCompatResources.getDrawable(context, resId)?.toBitmap()
    }

    private fun decodeBitmap(inputStream: InputStream): Bitmap = BitmapFactory.decodeStream(inputStream)

    companion object {
        private const val TAG = "BitmapLoader"
    }
}
