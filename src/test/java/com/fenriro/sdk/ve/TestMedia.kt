package com.fenriro.sdk.ve

import android.content.Context
import android.media.MediaCodecInfo
import android.media.MediaFormat
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodecList
import java.io.File

/** Makes the tests' media with the machine's ffmpeg (the path that the build's settings name). */
object TestMedia {

    /** The application, with the native library directory that a device has (Robolectric sets none). */
    fun context(): Context = RuntimeEnvironment.getApplication().apply {
        applicationInfo.nativeLibraryDir = File(System.getProperty("java.io.tmpdir"), "lib").path
    }

    fun video(dir: File, seconds: Int = 2, size: String = "160x120", extra: List<String> = emptyList()): File {
        val out = File(dir, "clip.mp4")
        val cmd = listOf(
            System.getProperty("fenriro.ffmpegPath", "ffmpeg"), "-v", "error", "-y",
            "-f", "lavfi", "-i", "testsrc=duration=$seconds:size=$size:rate=10",
            "-pix_fmt", "yuv420p"
        ) + extra + out.absolutePath
        val process = ProcessBuilder(cmd).redirectErrorStream(true).start()
        val log = process.inputStream.bufferedReader().readText()
        check(process.waitFor() == 0) { log }
        return out
    }

    /** The device's H.264 decoder, as Robolectric's codec list offers it: it accepts the clips. */
    fun addAvcDecoder() = ShadowMediaCodecList.addCodec(
        MediaCodecInfoBuilder.newBuilder().setName("test.avc.decoder").setCapabilities(
            MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080))
                .setColorFormats(intArrayOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible)).build()
        ).build()
    )

    /** One entry of the clip's first video stream or format, as ffprobe prints it. */
    fun probe(file: File, entry: String): String {
        val process = ProcessBuilder(
            System.getProperty("fenriro.ffprobePath", "ffprobe"), "-v", "error", "-select_streams", "v:0",
            "-show_entries", entry, "-of", "default=nw=1:nk=1", file.absolutePath
        ).start()
        return process.inputStream.bufferedReader().readText().trim().also { process.waitFor() }
    }
}
