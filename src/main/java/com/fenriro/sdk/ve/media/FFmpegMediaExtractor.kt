/*
 * getInstance runs ffprobe twice before the extractor exists: once for the stream's fields, turned
 * into a MediaFormat, and once for every packet's time and key flag. The extractor then holds a
 * cursor over that packet list. sampleTime, isKeyFrame and readSampleData read the packet at the
 * cursor, and advance and seekTo move it. Packet bytes come from a third ffprobe run on the first
 * readSampleData and stay cached until release.
 */
package com.fenriro.sdk.ve.media

import android.content.Context
import android.media.MediaFormat
import android.net.Uri
import com.fenriro.sdk.core.ext.getFilePath
import com.fenriro.sdk.ve.processing.FFprobe
import java.io.IOException
import java.nio.ByteBuffer

/**
 * Demuxes the first video or audio stream of a file with the ffprobe binary: the stream's format,
 * then its packets (time, key flag, bytes) in file order, which the extractor steps through.
 */
class FFmpegMediaExtractor private constructor(
    private val ffprobe: FFprobe,
    private val source: String,
    private val stream: String,
    val trackFormat: MediaFormat,
    private val packets: List<Packet>
) {

    /**
     * timeUs is in microseconds, converted from ffprobe's pts_time seconds.
     */
    private class Packet(val timeUs: Long, val isKey: Boolean)

    /**
     * Cursor into packets, ranging from 0 to packets.size; packets.size means past the end.
     */
    private var index = 0
    /**
     * Bytes of each packet, filled lazily by packetData and cleared by release; they are read by
     * the same index as packets.
     */
    private var data: List<ByteArray>? = null

    /**
     * Returns -1 once the cursor is past the last packet, or when the stream had no packets.
     */
    val sampleTime: Long
        get() = packets.getOrNull(index)?.timeUs ?: -1L

    val isKeyFrame: Boolean
        get() = packets.getOrNull(index)?.isKey == true

    /**
     * The cursor stops at packets.size, so calls past the end keep returning false.
     */
    fun advance(): Boolean {
        if (index < packets.size) index++
        return index < packets.size
    }

    /** Goes to the last key packet at or before the time (the first packet when there is none). */
    fun seekTo(timeUs: Long) {
        // Example: with key packets at 0 and 2_000_000 us, seekTo(2_500_000) lands on the 2 s
        // packet. A time before the first key packet, or a stream with no key packets, gives index
        // 0.
        index = packets.indices.lastOrNull { packets[it].isKey && packets[it].timeUs <= timeUs } ?: 0
    }

    /** @return the size of the current packet put into the buffer, -1 past the last one */
    fun readSampleData(buffer: ByteBuffer): Int {
        // The first call here triggers the packet-data probe.
        val bytes = packetData().getOrNull(index) ?: return -1
        // The buffer's capacity must hold the whole packet, or put throws BufferOverflowException.
        buffer.clear()
        buffer.put(bytes)
        buffer.flip()
        return bytes.size
    }

    fun release() {
        // Only the cached bytes are dropped; the packet list stays, and a later readSampleData
        // probes the bytes again.
        data = null
    }

    /**
     * Runs on the calling thread and holds the whole stream's bytes in memory.
     */
    private fun packetData(): List<ByteArray> = data ?: run {
        // ffprobe prints each packet's bytes as a hex dump: "offset: hex groups  text".
        val lines = probe(ffprobe, source, "-select_streams", stream, "-show_packets", "-show_data")
        val result = mutableListOf<ByteArray>()
        var current: java.io.ByteArrayOutputStream? = null
        lines.forEach { line ->
            when {
                // A "data=" line opens a new packet buffer; hex lines outside an open buffer are
                // ignored.
                line == "data=" -> current = java.io.ByteArrayOutputStream()
                // Closing the packet stores its bytes, so a packet that never opened a data buffer
                // adds nothing.
                line == "[/PACKET]" -> current?.let { result += it.toByteArray() }.also { current = null }
                // Hex lines have the ':' right after an 8-character offset. Characters 10 up to 49
                // are the hex groups, so the text column is cut off; spaces are removed and each
                // pair of hex digits is written as one byte.
                current != null && line.length > 10 && line[8] == ':' ->
                    line.substring(10, minOf(line.length, 49)).replace(" ", "").chunked(2)
                        .forEach { current!!.write(it.toInt(16)) }
            }
        }
        result.also { data = it }
    }

    companion object {

        @JvmStatic
        @Throws(IOException::class)
        fun getInstance(context: Context, uri: Uri, isVideo: Boolean): FFmpegMediaExtractor? {
            val ffprobe = FFprobe(context)
            // MediaStore content (content://media/...) is read from the file that the ContentResolver names for it.
            val source = if (uri.scheme == null) uri.path.orEmpty() else uri.getFilePath(context) ?: uri.toString()
            // Selects the first video or the first audio stream, in ffprobe's stream specifier
            // syntax.
            val stream = if (isVideo) "v:0" else "a:0"
            // Each line is split at its first '='. Section lines such as the stream header have no
            // '=' and are dropped, and a repeated key keeps its last value.
            val info = probe(
                ffprobe, source, "-select_streams", stream, "-show_entries",
                "stream=codec_name,width,height,sample_rate,channels,avg_frame_rate,duration:stream_side_data=rotation"
            ).mapNotNull { line -> line.split('=', limit = 2).takeIf { it.size == 2 }?.let { it[0] to it[1] } }.toMap()
            // A missing codec_name means the selected stream does not exist, so this throws rather
            // than return null.
            val codec = info["codec_name"] ?: throw IOException("No ${if (isVideo) "video" else "audio"} stream in $uri")
            // Only fields that ffprobe reported are set. For rotation, a side-data value of -90
            // becomes 90, and 90 becomes 270.
            val format = MediaFormat().apply {
                // Codecs outside MIME_TYPES get a type built from the codec name; for example,
                // flac becomes audio/flac.
                setString(MediaFormat.KEY_MIME, MIME_TYPES[codec] ?: "${if (isVideo) "video" else "audio"}/$codec")
                info["width"]?.toIntOrNull()?.let { setInteger(MediaFormat.KEY_WIDTH, it) }
                info["height"]?.toIntOrNull()?.let { setInteger(MediaFormat.KEY_HEIGHT, it) }
                info["sample_rate"]?.toIntOrNull()?.let { setInteger(MediaFormat.KEY_SAMPLE_RATE, it) }
                info["channels"]?.toIntOrNull()?.let { setInteger(MediaFormat.KEY_CHANNEL_COUNT, it) }
                // avg_frame_rate is a fraction, and integer division turns 30000/1001 into 29. A
                // zero denominator, as in 0/0, leaves the key unset.
                info["avg_frame_rate"]?.split('/')?.takeIf { it.size == 2 && it[1] != "0" }
                    ?.let { setInteger(MediaFormat.KEY_FRAME_RATE, it[0].toInt() / it[1].toInt()) }
                // Seconds become microseconds: 12.5 becomes 12_500_000.
                info["duration"]?.toDoubleOrNull()?.let { setLong(MediaFormat.KEY_DURATION, (it * 1_000_000).toLong()) }
                // The display matrix turns counterclockwise; the format's rotation is clockwise.
                info["rotation"]?.toIntOrNull()?.let { setInteger(MediaFormat.KEY_ROTATION, (-it % 360 + 360) % 360) }
            }
            // csv=p=0 prints one "pts_time,flags" line per packet. Lines without a parsable time
            // are skipped, and flags starting with K mark a key packet. Example: "0.04,K" gives a
            // key packet at 40_000 us.
            val packets = probe(ffprobe, source, "-select_streams", stream, "-show_entries", "packet=pts_time,flags", "-of", "csv=p=0")
                .mapNotNull { line ->
                    val fields = line.split(',')
                    fields[0].toDoubleOrNull()?.let { Packet((it * 1_000_000).toLong(), fields.getOrNull(1)?.startsWith("K") == true) }
                }
            return FFmpegMediaExtractor(ffprobe, source, stream, format, packets)
        }

        /**
         * Reads all standard output before waiting for the exit code; a non-zero exit throws
         * IOException and the lines are discarded. The source always goes last in the arguments.
         */
        private fun probe(ffprobe: FFprobe, source: String, vararg args: String): List<String> {
            val process = ffprobe.execute(arrayOf("-v", "error", *args, source))
            val lines = process.inputStream.bufferedReader().readLines()
            if (process.waitFor() != 0) throw IOException("ffprobe failed on $source")
            return lines
        }

        /**
         * Maps ffprobe codec names to the MediaFormat MIME constants.
         */
        private val MIME_TYPES = mapOf(
            "h264" to MediaFormat.MIMETYPE_VIDEO_AVC,
            "hevc" to MediaFormat.MIMETYPE_VIDEO_HEVC,
            "mpeg4" to MediaFormat.MIMETYPE_VIDEO_MPEG4,
            "vp8" to MediaFormat.MIMETYPE_VIDEO_VP8,
            "vp9" to MediaFormat.MIMETYPE_VIDEO_VP9,
            "av1" to MediaFormat.MIMETYPE_VIDEO_AV1,
            "aac" to MediaFormat.MIMETYPE_AUDIO_AAC,
            "mp3" to MediaFormat.MIMETYPE_AUDIO_MPEG,
            "opus" to MediaFormat.MIMETYPE_AUDIO_OPUS,
            "vorbis" to MediaFormat.MIMETYPE_AUDIO_VORBIS
        )
    }
}
