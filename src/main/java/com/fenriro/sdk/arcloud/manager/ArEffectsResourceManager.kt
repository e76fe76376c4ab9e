/*
 * Copies effect and LUT assets from the APK into folders under a storage directory. Construction
 * creates the effects, previews and luts folders. prepareEffect then copies one asset path into a
 * target location: it walks asset folders recursively and writes each file, logging the elapsed
 * time.
 */
package com.fenriro.sdk.arcloud.manager

import android.content.res.AssetManager
import android.net.Uri
import android.util.Log

import java.io.File
import java.io.IOException

class ArEffectsResourceManager(
    private val assetManager: AssetManager,
    storageDir: File,
) {

    /**
     * Created eagerly in the constructor when absent; the mkdirs result is not checked.
     */
    val storageEffectsDir = File(
        "${storageDir.path}/$DIR_EFFECTS"
    ).apply { if (exists() == false) mkdirs() }

    val storagePreviewsDir = File(
        "${storageDir.path}/$DIR_PREVIEWS"
    ).apply { if (exists() == false) mkdirs() }

    val storageLutsDir = File(
        "${storageDir.path}/$DIR_LUTS"
    ).apply { if (exists() == false) mkdirs() }

    /**
     * Copies effect resources from assets into the effect directory
     */
    fun prepareEffect(
        effectUri: Uri,
        assetEffectsPath: String,
    ) {
        // Start time for the duration logged after the copy.
        val timeInMs = System.currentTimeMillis()
        // The URI string is used directly as a file path, so effectUri should be a plain path
        // without a scheme, as the provider builds it.
        copyResources(File(effectUri.toString()), assetEffectsPath)
        Log.d(
            TAG,
            "$assetEffectsPath: to prepare effect = ${(System.currentTimeMillis() - timeInMs)}}"
        )
    }

    /**
     * For an asset folder holding "a.png" and "sub/", a.png is written to desDir/a.png, and
     * desDir/sub is created and walked. A path that lists no entries counts as a file and is
     * copied onto desDir itself.
     */
    private fun copyResources(desDir: File, sourcePath: String) {
        if (assetManager.isDirectory(sourcePath)) {
            assetManager.list(sourcePath)?.forEach { filePath ->
                val sourceUriPath = Uri.parse(sourcePath)
                    .buildUpon()
                    .appendEncodedPath(filePath)
                    .build()

                // appendEncodedPath joins the entry name without re-encoding it; the check fails
                // fast instead of passing a null path on.
                val path = checkNotNull(sourceUriPath.path) { "Source path cannot be null!" }
                val desNew = File(desDir, filePath)

                // isDirectory treats a path as a folder only when listing it returns entries.
                if (assetManager.isDirectory(path)) {
                    desNew.mkdirs()
                    copyResources(desNew, path)
                } else {
                    copyFile(path, desNew)
                }
            }
        } else {
            copyFile(sourcePath, desDir)
        }
    }

    /**
     * outputStream replaces any existing target content, so re-preparing an effect overwrites
     * earlier copies.
     */
    private fun copyFile(sourceFile: String, targetFile: File) {
        try {
            assetManager.open(sourceFile)
                .use { input ->
                    targetFile.outputStream()
                        .use { output ->
                            input.copyTo(output)
                        }
                }
        } catch (e: IOException) {
            // The IOException is only logged, so the caller is not told that an effect may be only
            // partly copied.
            Log.w(TAG, "Could not copy file $sourceFile")
        }
    }

    companion object {
        const val TAG = "EffectsResourceManager"

        const val DIR_EFFECTS = "effects"
        const val DIR_LUTS = "luts"
        const val DIR_PREVIEWS = "previews"
    }
}
