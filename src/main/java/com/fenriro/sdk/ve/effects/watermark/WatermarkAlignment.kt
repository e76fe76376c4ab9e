/*
 * Computes the four corner points, in pixels, of a watermark rectangle on a frame of a given size,
 * either pinned to one corner with margins or centred. Each corner case carries the two margins
 * for its edges, and rectParams switches on the case to build a RectParams from eight floats. The
 * floats are (x, y) pairs in the order top-left, top-right, bottom-left, bottom-right, with y
 * growing downward.
 */
package com.fenriro.sdk.ve.effects.watermark

import android.util.Size
import com.fenriro.sdk.core.effects.RectParams

sealed class WatermarkAlignment {
    /**
     * Margins are distances inward from the named edges; with the defaults of zero, the watermark
     * touches those edges.
     */
    class TopLeft(
        val marginTopPx: Float = 0f,
        val marginLeftPx: Float = 0f
    ) : WatermarkAlignment()

    class TopRight(
        val marginTopPx: Float = 0f,
        val marginRightPx: Float = 0f
    ) : WatermarkAlignment()

    class BottomLeft(
        val marginBottomPx: Float = 0f,
        val marginLeftPx: Float = 0f
    ) : WatermarkAlignment()

    class BottomRight(
        val marginBottomPx: Float = 0f,
        val marginRightPx: Float = 0f
    ) : WatermarkAlignment()

    object Center : WatermarkAlignment()

    /**
     * Both sizes are in the same pixel units as the margins, and the watermark keeps exactly its
     * waterSize width and height.
     */
    fun rectParams(
        screenSize: Size,
        waterSize: Size
    ): RectParams {
        /**
         * For example, BottomRight on a 1920x1080 frame with a 480x270 watermark and margins of 10
         * gives x from 1430 to 1910 and y from 800 to 1070.
         */
        return when (this) {
            is TopLeft -> RectParams(
                marginLeftPx,
                marginTopPx,
                marginLeftPx + waterSize.width,
                marginTopPx,
                marginLeftPx,
                marginTopPx + waterSize.height,
                marginLeftPx + waterSize.width,
                marginTopPx + waterSize.height
            )
            is TopRight -> RectParams(
                screenSize.width - waterSize.width - marginRightPx,
                marginTopPx,
                screenSize.width - marginRightPx,
                marginTopPx,
                screenSize.width - waterSize.width - marginRightPx,
                marginTopPx + waterSize.height,
                screenSize.width - marginRightPx,
                marginTopPx + waterSize.height
            )
            is BottomLeft -> RectParams(
                marginLeftPx,
                screenSize.height - waterSize.height - marginBottomPx,
                marginLeftPx + waterSize.width,
                screenSize.height - waterSize.height - marginBottomPx,
                marginLeftPx,
                screenSize.height - marginBottomPx,
                marginLeftPx + waterSize.width,
                screenSize.height - marginBottomPx
            )
            is BottomRight -> RectParams(
                screenSize.width - waterSize.width - marginRightPx,
                screenSize.height - waterSize.height - marginBottomPx,
                screenSize.width - marginRightPx,
                screenSize.height - waterSize.height - marginBottomPx,
                screenSize.width - waterSize.width - marginRightPx,
                screenSize.height - marginBottomPx,
                screenSize.width - marginRightPx,
                screenSize.height - marginBottomPx
            )
            // Margins are ignored here. Dividing by 2f keeps half pixels: a 481-wide watermark on
            // 1920 spans 719.5 to 1200.5. A watermark larger than the frame gives negative
            // offsets.
            Center -> RectParams(
                (screenSize.width - waterSize.width) / 2f,
                (screenSize.height - waterSize.height) / 2f,
                screenSize.width - (screenSize.width - waterSize.width) / 2f,
                (screenSize.height - waterSize.height) / 2f,
                (screenSize.width - waterSize.width) / 2f,
                screenSize.height - (screenSize.height - waterSize.height) / 2f,
                screenSize.width - (screenSize.width - waterSize.width) / 2f,
                screenSize.height - (screenSize.height - waterSize.height) / 2f
            )
        }
    }
}
