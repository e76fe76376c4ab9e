/*
 * Moshi adapter that reads and writes RemoteEffectsResponse as a JSON object with a single effects
 * key. Reading matches names against a prebuilt options table, hands the list to a nested list
 * adapter, and skips unknown keys. Writing emits only the effects key.
 */
package com.fenriro.sdk.arcloud.data.source.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

internal class RemoteEffectsResponseJsonAdapter(moshi: Moshi) : JsonAdapter<RemoteEffectsResponse>() {

    /**
     * selectName returns index 0 for effects and -1 for any name not in this table.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("effects")
    private val listOfRemoteEffectAdapter: JsonAdapter<List<RemoteEffect>> = moshi.adapter(
        Types.newParameterizedType(List::class.java, RemoteEffect::class.java),
        emptySet(),
        "effects"
    )

    override fun fromJson(reader: JsonReader): RemoteEffectsResponse {
        var effectsField: List<RemoteEffect>? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // An explicit JSON null for effects throws at once, and a later duplicate key
                // overwrites the earlier list.
                0 -> effectsField = listOfRemoteEffectAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("effects", "effects", reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // If effects never appeared, as in {"other":1}, effectsField stays null and a
        // missing-property error is thrown.
        return RemoteEffectsResponse(
            effects = effectsField ?: throw Util.missingProperty("effects", "effects", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value_: RemoteEffectsResponse?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("effects")
        listOfRemoteEffectAdapter.toJson(writer, value_.effects)
        writer.endObject()
    }

    override fun toString(): String = StringBuilder(43)
        .append("GeneratedJsonAdapter(").append("RemoteEffectsResponse").append(')')
        .toString()
}
