package com.fenriro.sdk.ve.flow.export

/**
 * One blur of the exported video: its id and shape type, its time span on the timeline and where
 * it stands in the source frame.
 */
data class ExportBlurData(
    val id: String,
    val type: String,
    val startTime: Long,
    val endTime: Long,
    val params: CoordinateParams
) {
    /** The blur's centre and radius in percent of the source frame, and the frame size in pixels. */
    data class CoordinateParams(
        val x_percent: Float,
        val y_percent: Float,
        val source_width_px: Float,
        val source_height_px: Float,
        val radius_percent: Float
    )
}
