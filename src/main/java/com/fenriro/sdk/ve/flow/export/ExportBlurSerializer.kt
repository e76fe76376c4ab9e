/*
 * Converts blur effect records (ExportBlurData) to and from JSON for session export.
 * createExportBlurDataJsonObject writes the id, type and start and end times, plus a nested
 * "params" object holding the coordinates. extractBlurData reads an array of such objects back
 * through the same key constants, so those constants are the contract between the writing and
 * reading sides.
 */
package com.fenriro.sdk.ve.flow.export

import com.fenriro.sdk.core.ui.ext.getFloat

import org.json.JSONArray
import org.json.JSONObject

object ExportBlurSerializer {
    /**
     * Renaming any key changes both writer and reader, so JSON written under the old key no longer
     * parses.
     */
    private const val KEY_BLUR_ID = "id"
    private const val KEY_BLUR_TYPE = "type"
    private const val KEY_BLUR_START_TIME = "startTime"
    private const val KEY_BLUR_END_TIME = "endTime"
    private const val KEY_BLUR_PARAMS = "params"
    private const val KEY_BLUR_X = "x"
    private const val KEY_BLUR_Y = "y"
    private const val KEY_BLUR_WIDTH = "width"
    private const val KEY_BLUR_HEIGHT = "height"
    private const val KEY_BLUR_RADIUS = "radius"
    private const val KEY_BLUR_SCALE = "scale"

    /**
     * Unlike the other keys, this one is public so code outside the object can refer to it.
     */
    const val KEY_PIXELATE_EFFECTS = "pixelate"

    /**
     * Coordinates are nested under "params" through toJson rather than flattened into the
     * top-level object.
     */
    fun createExportBlurDataJsonObject(data: ExportBlurData): JSONObject {
        return JSONObject(
            mapOf(
                KEY_BLUR_ID to data.id,
                KEY_BLUR_TYPE to data.type,
                KEY_BLUR_START_TIME to data.startTime,
                KEY_BLUR_END_TIME to data.endTime,
                KEY_BLUR_PARAMS to toJson(data.params)
            )
        )
    }

    /**
     * Each index is parsed inside runCatching, and surviving entries keep their array order.
     * Example: for three entries where the second lacks "endTime", getLong throws, that entry is
     * dropped and the result holds the first and third. An empty array yields an empty list.
     */
    fun extractBlurData(sourceJsonArray: JSONArray): List<ExportBlurData> {
        return mutableListOf<ExportBlurData>().apply {
            for (i in 0 until sourceJsonArray.length()) {
                // Entries that fail to parse are skipped
                runCatching {
                    val jsonObject = sourceJsonArray.getJSONObject(i)
                    val id = jsonObject.getString(KEY_BLUR_ID)
                    val type = jsonObject.getString(KEY_BLUR_TYPE)
                    val startTime = jsonObject.getLong(KEY_BLUR_START_TIME)
                    val endTime = jsonObject.getLong(KEY_BLUR_END_TIME)
                    val params = jsonObject.getJSONObject(KEY_BLUR_PARAMS).let { paramsJson ->
                        toCoordinateParams(paramsJson)
                    }
                    ExportBlurData(id, type, startTime, endTime, params)
                }.onSuccess {
                    add(it)
                }
            }
        }
    }

    /**
     * Maps x_percent to "x", y_percent to "y", source_width_px to "width", source_height_px to
     * "height" and radius_percent to "radius".
     */
    private fun toJson(coordinateParams: ExportBlurData.CoordinateParams): JSONObject {
        return JSONObject(
            mapOf(
                KEY_BLUR_X to coordinateParams.x_percent,
                KEY_BLUR_Y to coordinateParams.y_percent,
                KEY_BLUR_WIDTH to coordinateParams.source_width_px,
                KEY_BLUR_HEIGHT to coordinateParams.source_height_px,
                KEY_BLUR_RADIUS to coordinateParams.radius_percent
            )
        )
    }

    /**
     * Argument order must match the CoordinateParams constructor: x, y, width, height, radius. Any
     * exception thrown by getFloat reaches the runCatching in extractBlurData, which drops that
     * entry.
     */
    private fun toCoordinateParams(jsonObject: JSONObject): ExportBlurData.CoordinateParams {
        return ExportBlurData.CoordinateParams(
            jsonObject.getFloat(KEY_BLUR_X),
            jsonObject.getFloat(KEY_BLUR_Y),
            jsonObject.getFloat(KEY_BLUR_WIDTH),
            jsonObject.getFloat(KEY_BLUR_HEIGHT),
            jsonObject.getFloat(KEY_BLUR_RADIUS)
        )
    }
}
