/*
 * Reads and writes StickerResponse as a JSON object with the keys "data" and "pagination". Each
 * value is handed to an adapter taken from the Moshi instance at construction. fromJson collects
 * the fields into locals while it scans keys in any order, then builds the response once the
 * object ends. toJson always writes both keys.
 */
package com.fenriro.sdk.veui.data.stickers

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

@Suppress("unused")
class StickerResponseJsonAdapter(
    moshi: Moshi
) : JsonAdapter<StickerResponse>() {

    /**
     * Order matters: selectName returns 0 for "data" and 1 for "pagination", matching the when
     * branches below.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("data", "pagination")

    private val listOfStickerGifDTOAdapter: JsonAdapter<List<StickerGifDTO>> = moshi.adapter(
        Types.newParameterizedType(List::class.java, StickerGifDTO::class.java),
        emptySet(), "data"
    )

    private val nullableStickerPaginationDTOAdapter: JsonAdapter<StickerPaginationDTO?> =
        moshi.adapter(
            StickerPaginationDTO::class.java, emptySet(), "pagination"
        )

    override fun toString(): String = buildString(37) {
        append("GeneratedJsonAdapter(").append("StickerResponse").append(')')
    }

    override fun fromJson(reader: JsonReader): StickerResponse {
        var data_: List<StickerGifDTO>? = null
        var pagination_: StickerPaginationDTO? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    // A JSON null for data is rejected here, while an absent key is caught after
                    // the loop.
                    data_ = listOfStickerGifDTOAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("data_", "data", reader)
                }

                1 -> {
                    // Null is accepted here, and a repeated key overwrites the earlier value.
                    pagination_ = nullableStickerPaginationDTOAdapter.fromJson(reader)
                }

                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Construction waits until the object has ended so that keys may come in any order; only
        // data is required.
        return StickerResponse(
            data = data_ ?: throw Util.missingProperty("data_", "data", reader),
            pagination = pagination_
        )
    }

    override fun toJson(writer: JsonWriter, value: StickerResponse?) {
        if (value == null) {
            throw NullPointerException(
                "value_ was null! Wrap in .nullSafe() to write nullable values."
            )
        }
        writer.beginObject()
        writer.name("data")
        listOfStickerGifDTOAdapter.toJson(writer, value.data)
        writer.name("pagination")
        nullableStickerPaginationDTOAdapter.toJson(writer, value.pagination)
        writer.endObject()
    }
}
