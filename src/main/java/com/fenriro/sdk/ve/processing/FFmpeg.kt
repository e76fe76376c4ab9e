/*
 * Runs the bundled ffmpeg binary as a child process with the given arguments and returns the
 * unwaited Process, whose streams and exit code the caller handles.
 */
package com.fenriro.sdk.ve.processing

import android.content.Context
import android.util.Log
import java.io.File
import java.io.IOException

class FFmpeg(context: Context) {

    private val executablePath: String = context.applicationInfo.nativeLibraryDir

    @Throws(FFmpegException::class)
    fun execute(cmd: Array<String>): Process {
        Log.d(TAG, "FFmpeg execute cmd: ${cmd.joinToString(separator = " ")}")

        // The system property, when set, overrides the binary inside nativeLibraryDir.
        val cmdPrefix = arrayOf(System.getProperty(PATH_SETTING) ?: File(executablePath, EXECUTABLE_NAME).absolutePath)
        val fullCmd = cmdPrefix + cmd
        try {
            // The environment holds only LD_LIBRARY_PATH, pointing at the native library
            // directory.
            return Runtime.getRuntime().exec(
                fullCmd,
                arrayOf("LD_LIBRARY_PATH=$executablePath")
            )
        } catch (e: IOException) {
            throw FFmpegException("Error during ffmpeg execution", e)
        }
    }

    companion object {
        private const val EXECUTABLE_NAME = "libffmpegbnbexec.so"
        /** Setting: the ffmpeg binary to run instead of the one in the native library directory. */
        private const val PATH_SETTING = "fenriro.ffmpegPath"
        private const val TAG = "FFMPEG"
    }
}
