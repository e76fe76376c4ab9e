/*
 * Keeps an extracted copy of bundled asset resources in a folder under the given storage
 * directory, and extracts again only when the bundled checksum file differs from the stored one.
 * Calling init() compares checksums, wipes the folder, copies the checksum and zip from assets,
 * unzips in place and deletes the zip. The folder and the network path are fixed in the
 * constructor, so callers can read them before init() runs.
 */
package com.fenriro.sdk.effectplayer.adapter

import android.content.res.AssetManager
import android.util.Log
import com.fenriro.sdk.core.ext.copyFile
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.Arrays
import java.util.zip.ZipFile

class EffectPlayerResourceManager(
    private val assetManager: AssetManager,
    storageDir: File
) {
    companion object {
        const val TAG = "EffectPlayerResourceManager"

        const val RESOURCES_PATH = "bnb-resources"
        private const val RESOURCES_ZIP_NAME = "bnb-resources.zip"
        private const val CHECKSUM_FILE = "zip_checksum"
        private const val FILE_UTILS_PATH = "android_nn"
    }

    val effectResourcesDir: File
    val nnDirPath: String

    init {
        // mkdirs also creates missing parents; its result is ignored, so a failure here only
        // surfaces later as copy errors.
        val resourcesFolder = File(storageDir.path + File.separator + RESOURCES_PATH)
        if (!resourcesFolder.exists())
            resourcesFolder.mkdirs()
        effectResourcesDir = resourcesFolder
        // Only the path is computed; nothing here creates this directory, which exists only if the
        // archive holds an entry with that name.
        nnDirPath = File(effectResourcesDir, FILE_UTILS_PATH).path
    }

    fun init(): Boolean {
        val startCopyTime = System.currentTimeMillis()
        prepareResources(effectResourcesDir)
        Log.d(TAG, "Time to copy resources = ${System.currentTimeMillis() - startCopyTime}")
        // Returns true even when copying or extraction failed, since those errors are only logged.
        return true
    }

    private fun prepareResources(destDir: File) {
        if (!shouldCopyResources()) return

        // Wiping first removes files from a previous extraction that the new archive may no longer
        // contain.
        destDir.deleteRecursively()
        destDir.mkdir()

        val files = listOf(CHECKSUM_FILE, RESOURCES_ZIP_NAME)
        files.forEach {
            copyFile(it, File(destDir, it))
        }

        val resZip = File(destDir, RESOURCES_ZIP_NAME)
        unzip(destDir, resZip)
        resZip.delete()
    }

    // Compares the stored checksum with the one bundled in assets
    private fun shouldCopyResources(): Boolean {
        // Defaults to copying, so a missing stored checksum on first run, or an unreadable asset,
        // leads to a fresh extraction.
        var shouldCopy = true
        try {
            val srcFileChecksum = File(effectResourcesDir, CHECKSUM_FILE).readBytes()
            val resFileChecksum = assetManager.open(CHECKSUM_FILE).use { it.readBytes() }
            // Compares raw bytes: identical checksum files skip the whole copy, and any difference
            // in content or length triggers it.
            shouldCopy = !Arrays.equals(srcFileChecksum, resFileChecksum)
        } catch (e: IOException) {
            Log.w(TAG, "shouldCopyResources", e)
        }

        return shouldCopy
    }

    private fun copyFile(sourcePath: String, desFile: File): Boolean {
        return try {
            assetManager.copyFile(sourcePath, desFile)
            true
        } catch (e: IOException) {
            Log.w(TAG, "Could not copy file $sourcePath", e)
            false
        }
    }

    private fun unzip(destDir: File, zipFile: File) {
        try {
            ZipFile(zipFile).use { zip ->
                zip.entries().asSequence().forEach { entry ->
                    val targetFile =
                        File(destDir, entry.name.removeSuffix(File.separator))
                    // Directory entries are created with mkdir, which needs the parent folder to
                    // exist already.
                    if (entry.isDirectory) {
                        targetFile.mkdir()
                    } else {
                        // Both streams are closed by use even if copyTo throws, and the
                        // IOException then reaches the outer catch.
                        zip.getInputStream(entry).use { input ->
                            FileOutputStream(targetFile).use { output ->
                                input.copyTo(output)
                            }
                        }
                    }
                }
            }
        } catch (e: IOException) {
            // Extraction stops at the first error, leaving what was already written;
            // the stored checksum is removed so the next run extracts again.
            File(destDir, CHECKSUM_FILE).delete()
            Log.w(TAG, "unzip error", e)
        }
    }
}
