/*
 * Converts CaptionsApiResponse to and from a JSON object with the keys "text" and "segments",
 * passing each value to an adapter taken from the given Moshi instance. fromJson reads the keys in
 * any order, skips unknown keys, and throws when either key is absent or null. toJson writes both
 * keys in a fixed order and rejects a null value.
 */
package com.fenriro.sdk.veui.data.captions

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

/**
 * Json adapter for [CaptionsApiResponse]
 */
class CaptionsApiResponseJsonAdapter(moshi: Moshi) : JsonAdapter<CaptionsApiResponse>() {
    /**
     * The position of each name here is what selectName returns below: 0 for "text", 1 for
     * "segments", and -1 for any other key.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("text", "segments")

    private val stringAdapter: JsonAdapter<String> =
        moshi.adapter(String::class.java, emptySet(), "text")

    private val listOfSegmentAdapter: JsonAdapter<List<Segment>> =
        moshi.adapter(
            Types.newParameterizedType(List::class.java, Segment::class.java),
            emptySet(),
            "segments"
        )

    override fun toJson(writer: JsonWriter, value_: CaptionsApiResponse?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("text")
        stringAdapter.toJson(writer, value_.text)
        writer.name("segments")
        listOfSegmentAdapter.toJson(writer, value_.segments)
        writer.endObject()
    }

    override fun fromJson(reader: JsonReader): CaptionsApiResponse? {
        var text: String? = null
        var segments: List<Segment>? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // On -1 the name is not consumed, so both skipName and skipValue are needed to move
            // past the unknown entry.
            when (reader.selectName(options)) {
                // A key that is present but null fails here at once, with a different error from a
                // key that is missing.
                0 -> text = stringAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("text", "text", reader)
                1 -> segments = listOfSegmentAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("segments", "segments", reader)
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // These checks run after endObject, so the whole object has been read. A key absent from
        // the JSON leaves its variable null and fails here.
        if (text == null) {
            throw Util.missingProperty("text", "text", reader)
        }

        if (segments == null) {
            throw Util.missingProperty("segments", "segments", reader)
        }

        return CaptionsApiResponse(text, segments)
    }

    override fun toString(): String {
        // The capacity of 41 equals the length of the appended name.
        return buildString(41) { append("GeneratedJsonAdapter(CaptionsApiResponse)") }
    }
}
