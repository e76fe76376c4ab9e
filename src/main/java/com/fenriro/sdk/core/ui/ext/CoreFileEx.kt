package com.fenriro.sdk.core.ui.ext

import android.system.ErrnoException
import android.util.Log
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import kotlin.io.deleteRecursively

private const val TAG = "FileEx"

/**
 * Use this function only for debug! It contains recursion functionality to show all dir's sub folders.
 * @return Full information about file or dir
 */
fun File.editorDebugMessage(): String {
    // Each nested entry is appended on its own line, recursing through every level. An empty or
    // unreadable directory gets "no subdirectories".
    return StringBuilder().apply {
        append("path = [")
        append(absolutePath)
        append("]")

        append(", exists = [")
        append(exists())
        append("]")

        if (!isDirectory) {
            append(", length = [")
            append(length())
            append("]")
        }

        if (isDirectory) {
            val filesDir = listFiles()
            if (!filesDir.isNullOrEmpty()) {
                filesDir.forEach { dirContent ->
                    append("\n").append(dirContent.editorDebugMessage())
                }
            } else {
                append(", no subdirectories")
            }
        }
    }.toString()
}

/**
 * Recursively deletes dirs subfolders and files in them
 * @return [Boolean] flag is deleting performed successfully
 */
fun File.deleteDir(): Boolean {
    // Only the contents are deleted; the directory itself stays.
    var dirDeleted = true
    val subFoldersAndFilesForDeletion = listFiles()
    // listFiles is null for a non-directory or an unreadable one, so both count as success, like
    // an empty directory.
    if (subFoldersAndFilesForDeletion.isNullOrEmpty()) {
        Log.d(TAG, "Dir = $this does not have subdirectories nor files to delete")
    } else {
        // map tries every entry even after one fails, and keeps results index-aligned with the
        // entries.
        val deleteResultForEntries = subFoldersAndFilesForDeletion.map { it.deleteRecursively() }
        val areAllDeleted = deleteResultForEntries.all { it }
        dirDeleted = areAllDeleted
        // If not all files or dirs were deleted recursively, log the ones left
        if (!areAllDeleted) {

            subFoldersAndFilesForDeletion
                // Undeleted elements have same order how we passed them to our deleteRecursively
                .filterIndexed { index, _ ->
                    // Collect undeleted and log them
                    !deleteResultForEntries[index]
                }
                .forEach {
                    Log.w(TAG, "File $it is not deleted!")
                }
        }
    }
    return dirDeleted
}

/**
 * Performs delete for each file which matches [predicate]
 * @param predicate a function to check if [File] is not valid and must be deleted
 * @return an array of the remaining files
 */
fun Array<File>.deleteIf(predicate: (File) -> Boolean): Array<File> {
    val files = this.toMutableList()
    // Collect files for deletion
    val filesForDeletion = files.filter { file -> predicate(file) }.toList()
    // Remove files for deletion from origin list of files
    files.removeAll(filesForDeletion)
    // Actually delete files for deletion
    filesForDeletion.forEach { file ->
        Log.w(TAG, "File = ${file.editorDebugMessage()} is not valid!")
        // The result of delete() is ignored. The file is left out of the returned array even if it
        // still exists.
        file.delete()
    }
    return files.toTypedArray()
}

/**
 * Only ErrnoException becomes false. An IOException from write propagates.
 */
@Throws(IOException::class)
fun RandomAccessFile.tryToWriteBytes(byteArray: ByteArray): Boolean {
    return try {
        write(byteArray)
        true
    } catch (e: ErrnoException) {
        Log.e("FileExt", "Can not write to file", e)
        false
    }
}

/**
 * Check if file has zero length in bytes
 * @return true if file's size is zero
 */
fun File.isEmpty(): Boolean {
    // A missing file also has length 0, so it is reported as empty.
    return length() <= 0
}
