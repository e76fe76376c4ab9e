/*
 * Holds the captions service's answer (the whole text and its timed segments), helpers over the
 * segments, and a Moshi adapter for Segment written out by hand. Reading goes through a fixed name
 * table: unknown names are skipped, a null value fails at once, and a field never seen fails once
 * the object closes. For segments of 1000–2500 and 3000–4200 ms, totalDurationMs gives 4200 − 1000
 * = 3200, so the gap between them counts.
 */
package com.fenriro.sdk.veui.data.captions

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonClass
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

/**
 * The recognised speech: the whole [text] and its timed [segments].
 */
@JsonClass(generateAdapter = true)
data class CaptionsApiResponse(
    val text: String,
    val segments: List<Segment>
)

/**
 * A piece of recognised speech from [startMs] to [endMs].
 */
@JsonClass(generateAdapter = true)
data class Segment(
    val startMs: Long,
    val endMs: Long,
    val text: String
)

/**
 * The segments' texts, trimmed and joined with single spaces.
 */
fun List<Segment>.text(): String = joinToString(" ") { it.text.trim() }.trim()

/**
 * From the first segment's start to the last one's end; 0 for no segments.
 */
fun List<Segment>.totalDurationMs(): Long =
    if (isEmpty()) 0 else last().endMs - first().startMs

/**
 * Json adapter for [Segment], found by Moshi through [JsonClass].
 */
class SegmentJsonAdapter(moshi: Moshi) : JsonAdapter<Segment>() {
    /**
     * The order of the names fixes what selectName returns (0 startMs, 1 endMs, 2 text), so
     * reordering them means changing the when branches in fromJson as well.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("startMs", "endMs", "text")
    private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.java, emptySet(), "startMs")
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "text")

    override fun fromJson(reader: JsonReader): Segment {
        // Fields can arrive in any order, so each one stays null until the object closes.
        var startMs: Long? = null
        var endMs: Long? = null
        var text: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // A field present with a JSON null fails here with unexpectedNull; a field left
                // out entirely fails only after the loop.
                0 -> startMs = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("startMs", "startMs", reader)
                1 -> endMs = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("endMs", "endMs", reader)
                2 -> text = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("text", "text", reader)
                -1 -> {
                    // -1 is a name outside options, such as an extra "confidence" field; both its
                    // name and its value are skipped so the reader lands on the next name.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Any field never seen throws missingProperty; for example {"startMs":0,"text":"hi"} fails
        // on endMs.
        return Segment(
            startMs ?: throw Util.missingProperty("startMs", "startMs", reader),
            endMs ?: throw Util.missingProperty("endMs", "endMs", reader),
            text ?: throw Util.missingProperty("text", "text", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value: Segment?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("startMs")
        longAdapter.toJson(writer, value.startMs)
        writer.name("endMs")
        longAdapter.toJson(writer, value.endMs)
        writer.name("text")
        stringAdapter.toJson(writer, value.text)
        writer.endObject()
    }

    override fun toString(): String = "GeneratedJsonAdapter(Segment)"
}
