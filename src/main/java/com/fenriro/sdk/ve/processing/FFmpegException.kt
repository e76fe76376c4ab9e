/*
 * The exception raised when an ffmpeg or ffprobe run fails, with optional cause.
 */
package com.fenriro.sdk.ve.processing

class FFmpegException(message: String, cause: Throwable? = null) : Exception(message, cause)
