/*
 * makeVideo decodes each source into a bitmap, writes it scaled as a PNG into its own temporary
 * cache folder, and feeds each PNG to ffmpeg as a looped still input lasting the slide's duration.
 * One filter graph then zooms or passes each input, joins them in slide order with concat and
 * converts the result to yuv420p. The temporary folder is removed whatever the outcome. On a
 * nonzero ffmpeg exit the output file is deleted and the ffmpeg error text goes into the thrown
 * exception.
 */
package com.fenriro.sdk.ve.slideshow

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Size
import com.fenriro.sdk.core.ext.obtainReadFileDescriptor
import com.fenriro.sdk.ve.VETaskException
import com.fenriro.sdk.ve.processing.FFmpeg
import java.io.File

/**
 * Makes an H.264 video of the slides, each shown for its durationMs, fitted into the output size
 * by [ScalerBalanced]; with the animation on, each slide zooms in slowly. FFmpeg encodes it.
 */
object SlideShowTask {

    /**
     * The same rate is used for the looped inputs, the zoompan output and the encoder's -r, so
     * frame counts match at every stage.
     */
    private const val FPS = 30
    /**
     * The zoom grows by this much per output frame: after 90 frames (3 s at 30 fps) it is 1 +
     * 0.0015 * 90 = 1.135.
     */
    private const val ZOOM_PER_FRAME = 0.0015

    class Params private constructor(
        val context: Context,
        val outputSize: Size,
        val outputFile: File,
        val slideShowSources: List<SlideShowSource>,
        val selectedAnimation: Boolean
    ) {
        companion object {
            fun create(
                context: Context,
                outputSize: Size,
                outputFile: File,
                slideShowSources: List<SlideShowSource>,
                selectedAnimation: Boolean
            ) = Params(context, outputSize, outputFile, slideShowSources, selectedAnimation)
        }
    }

    @Throws(VETaskException::class)
    fun makeVideo(params: Params) {
        // Each call gets its own folder named by nanoTime, so frame files of different runs are
        // not mixed.
        val workDir = File(params.context.cacheDir, "slideshow_${System.nanoTime()}").apply { mkdirs() }
        try {
            // The ffmpeg input index equals the slide index, which the filter graph relies on when
            // it names inputs as [index:v].
            val inputs = params.slideShowSources.flatMapIndexed { index, source ->
                val (bitmap, durationMs) = when (source) {
                    is SlideShowSource.Picture -> source.source to source.durationMs
                    is SlideShowSource.File -> params.context.obtainReadFileDescriptor(source.source)
                        ?.use { BitmapFactory.decodeFileDescriptor(it.fileDescriptor) }
                        .let { it ?: throw VETaskException("Cannot read picture ${source.source}", null) } to
                        source.durationMs
                }
                val frame = File(workDir, "$index.png")
                val scaled = ScalerBalanced().scale(params.outputSize, bitmap, false)
                frame.outputStream().use { scaled.compress(Bitmap.CompressFormat.PNG, 100, it) }
                scaled.recycle()
                // A durationMs of 2500 gives -t 2.5; -loop 1 repeats the single image at 30 fps
                // until then, about 75 frames.
                listOf("-loop", "1", "-framerate", "$FPS", "-t", "${durationMs / 1000.0}", "-i", frame.absolutePath)
            }
            val size = "${params.outputSize.width}x${params.outputSize.height}"
            // With animation, zoompan with d=1 gives one output frame per input frame, zoomed
            // about the centre and rescaled to the output size; setsar=1 gives every input square
            // pixels, which concat needs.
            val perSlide = params.slideShowSources.indices.joinToString(";") { index ->
                if (params.selectedAnimation) {
                    "[$index:v]zoompan=z='1+$ZOOM_PER_FRAME*on':x='iw/2-iw/zoom/2':y='ih/2-ih/zoom/2':d=1:s=$size:fps=$FPS,setsar=1[v$index]"
                } else {
                    "[$index:v]setsar=1[v$index]"
                }
            }
            // For three slides this gives [v0][v1][v2]concat=n=3:v=1:a=0, so video only and no
            // audio stream.
            val concat = params.slideShowSources.indices.joinToString("") { "[v$it]" } +
                "concat=n=${params.slideShowSources.size}:v=1:a=0,format=yuv420p[out]"
            val process = FFmpeg(params.context).execute(
                (listOf("-v", "error", "-y") + inputs + listOf(
                    "-filter_complex", "$perSlide;$concat", "-map", "[out]",
                    "-c:v", "libx264", "-r", "$FPS", params.outputFile.absolutePath
                )).toTypedArray()
            )
            // stderr is read to its end before waitFor; with -v error it holds only the error
            // messages that go into the exception.
            val log = process.errorStream.bufferedReader().readText()
            if (process.waitFor() != 0) {
                params.outputFile.delete()
                throw VETaskException("Cannot make slideshow: $log", null)
            }
        } finally {
            // Runs after success and after any failure, including a picture that could not be
            // read.
            workDir.deleteRecursively()
        }
    }
}
