package com.fenriro.sdk.ve.data

import android.graphics.Bitmap
import android.net.Uri
import com.fenriro.sdk.core.data.StorageProviderFactory
import java.io.File
import java.nio.ByteBuffer

/**
 * Writes the editor's objects (text and mask bitmaps, GIFs, the cover) into the current
 * session's folder.
 */
class ObjectToFileManager(private val storageProviderFactory: StorageProviderFactory) {

    /**
     * @param keepExisting when a file of that name exists, write a new one beside it instead
     */
    fun writeBitmapToFile(
        name: String,
        bitmap: Bitmap,
        format: Bitmap.CompressFormat,
        quality: Int,
        keepExisting: Boolean
    ): Uri {
        val file = targetFile(name, format.name.lowercase(), keepExisting)
        file.outputStream().use { bitmap.compress(format, quality, it) }
        return Uri.fromFile(file)
    }

    fun writeGif(id: String, buffer: ByteBuffer): Uri {
        val file = targetFile(id, "gif", false)
        val bytes = ByteArray(buffer.remaining())
        buffer.duplicate().get(bytes)
        file.writeBytes(bytes)
        return Uri.fromFile(file)
    }

    private fun targetFile(name: String, extension: String, keepExisting: Boolean): File {
        val dir = storageProviderFactory.getStorageProvider().getSessionDir()
        var file = File(dir, "$name.$extension")
        var index = 1
        while (keepExisting && file.exists()) {
            file = File(dir, "${name}_${index++}.$extension")
        }
        return file
    }
}
