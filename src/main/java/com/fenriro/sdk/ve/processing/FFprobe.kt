package com.fenriro.sdk.ve.processing

import android.content.Context
import java.io.File
import java.io.IOException

/**
 * Runs the ffprobe binary: the setting fenriro.ffprobePath, else the one beside ffmpeg in the
 * app's native library directory.
 */
class FFprobe(context: Context) {

    private val executablePath: String = context.applicationInfo.nativeLibraryDir

    @Throws(FFmpegException::class)
    fun execute(cmd: Array<String>): Process {
        val path = System.getProperty(PATH_SETTING) ?: File(executablePath, EXECUTABLE_NAME).absolutePath
        try {
            return Runtime.getRuntime().exec(arrayOf(path) + cmd, arrayOf("LD_LIBRARY_PATH=$executablePath"))
        } catch (e: IOException) {
            throw FFmpegException("Error during ffprobe execution", e)
        }
    }

    companion object {
        private const val EXECUTABLE_NAME = "libffprobebnbexec.so"
        private const val PATH_SETTING = "fenriro.ffprobePath"
    }
}
