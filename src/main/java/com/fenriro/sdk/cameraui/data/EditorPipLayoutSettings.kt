/*
 * Computes where and how the camera feed and a second "extra" source are drawn for four
 * picture-in-picture layouts: floating, top/bottom, react and left/right. Each layout is a mutable
 * object. handleAction toggles a switch flag or records a chosen shape or scale action, and
 * availableActions lists the actions still offered. Each access to composition builds a new
 * PiPParamsComposition with two sources. Each source carries a lambda that turns an output size
 * and a frame size into a target Rect plus an optional clip PathShape. Most of the lambdas read
 * the layout's flags when they run, so actions handled after composition was fetched still affect
 * later frames.
 */
package com.fenriro.sdk.cameraui.data

import android.content.Context
import android.graphics.Path
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.shapes.PathShape
import android.util.Size
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.fenriro.sdk.cameraui.R
import com.fenriro.sdk.cameraui.domain.PipLayoutAction
import com.fenriro.sdk.cameraui.domain.PipLayoutSettings
import com.fenriro.sdk.core.ext.intValue
import com.fenriro.sdk.core.pip.params.PiPParamsComposition
import com.fenriro.sdk.core.pip.params.PiPParamsSource
import com.fenriro.sdk.core.pip.params.PiPParamsSourceDrawData
import com.fenriro.sdk.core.pip.params.PiPParamsSourceType

/**
 * Base for the four layouts; identity comes only from the icon and string resources, so the
 * mutable per-layout state never takes part in equality.
 */
sealed class EditorPipLayoutSettings(
    @DrawableRes override val iconRes: Int,
    @StringRes override val stringRes: Int
) : PipLayoutSettings {

    /**
     * Two instances of the same layout compare equal even if their switch flags or applied actions
     * differ; different layouts differ because each passes its own resource pair.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is EditorPipLayoutSettings) return false

        if (iconRes != other.iconRes) return false
        if (stringRes != other.stringRes) return false

        return true
    }

    /**
     * Combines only the two fields compared in equals, as 31 * iconRes + stringRes, so equal
     * objects always share a hash.
     */
    override fun hashCode(): Int {
        var result = iconRes
        result = 31 * result + stringRes
        return result
    }

    /**
     * Camera in a window of half the draw width, centered horizontally near the top (or the bottom
     * when switched), with the extra video placed in the remaining space. The context is only read
     * for the default offset and radius dimensions at construction and is not kept.
     */
    class Floating(
        context: Context,
        private val physicalScreenSize: Size,
        isCameraAlignTop: Boolean = true,
        private val excludeActions: List<EditorPipLayoutAction> = emptyList(),
        private val topOffsetPx: Float = context.resources.getDimension(R.dimen.pip_floating_top_offset),
        private val bottomOffsetPx: Float = context.resources.getDimension(R.dimen.pip_floating_bottom_offset),
        private val centerOffsetPx: Float = context.resources.getDimension(R.dimen.pip_floating_center_offset),
        private val cameraVideoRadiusPx: Float = context.resources.getDimension(R.dimen.pip_floating_camera_radius),
    ) : EditorPipLayoutSettings(
        iconRes = R.drawable.ic_pip_layout_floating,
        stringRes = R.string.pip_mode_floating
    ) {

        companion object {
            /**
             * Fraction of the draw width given to the camera window; the code also uses this width
             * as the camera's vertical footprint when placing the window and the playback below
             * it.
             */
            private const val MAIN_VIDEO_WIDTH_PERCENT = 0.5f
        }

        private val allAvailableActions = setOf(
            EditorPipLayoutAction.SwitchVertical,
            EditorPipLayoutAction.Square,
            EditorPipLayoutAction.Round
        )

        /**
         * Starts true when the camera is not aligned to the top; SwitchVertical flips it.
         */
        private var isSwitchApplied: Boolean = !isCameraAlignTop
        /**
         * Holds the last non-switch action passed to handleAction, which may be any action, not
         * only Square or Round.
         */
        private var appliedRectAction: PipLayoutAction = EditorPipLayoutAction.Round

        /**
         * The applied shape action is removed, so only the other shape is offered; SwitchVertical
         * stays offered unless listed in excludeActions.
         */
        override val availableActions: Set<PipLayoutAction>
            get() = allAvailableActions
                .minus(appliedRectAction)
                .minus(excludeActions)

        /**
         * Returns the same mutated instance instead of a copy, so callers holding the old
         * reference see the change too.
         */
        override fun handleAction(action: PipLayoutAction): PipLayoutSettings {
            if (action == EditorPipLayoutAction.SwitchVertical) {
                isSwitchApplied = !isSwitchApplied
            } else {
                appliedRectAction = action
            }
            return this
        }

        /**
         * The lambdas call the calculate functions at draw time, so they use the switch flag and
         * shape current at that moment, not when this getter ran.
         */
        override val composition: PiPParamsComposition
            get() {
                return PiPParamsComposition(
                    listOf(
                        PiPParamsSource(
                            PiPParamsSourceType.CAMERA,
                            { outputSize, frameSize ->
                                calculateCameraVideoDrawParams(outputSize, frameSize)
                            }
                        ),
                        PiPParamsSource(
                            PiPParamsSourceType.EXTRA,
                            { outputSize, frameSize ->
                                calculatePlaybackVideoDrawParams(outputSize, frameSize)
                            }
                        )
                    )
                )
            }

        /**
         * Places the camera window from drawSize and the camera frame size. The offsets and radius
         * are given in physical screen pixels and passed through scaleInSize with
         * physicalScreenSize and drawSize; only one axis of each result is used.
         */
        private fun calculateCameraVideoDrawParams(
            drawSize: Size,
            cameraVideoSize: Size
        ): PiPParamsSourceDrawData {
            val topOffset =
                scaleInSize(physicalScreenSize, PointF(0f, topOffsetPx), drawSize)
            val bottomOffset =
                scaleInSize(physicalScreenSize, PointF(0f, bottomOffsetPx), drawSize)
            val cameraVideoRadius = scaleInSize(
                physicalScreenSize, PointF(cameraVideoRadiusPx, cameraVideoRadiusPx), drawSize
            ).x

            val topOffsetPixels = topOffset.y
            val bottomOffsetPixels = bottomOffset.y

            val cameraVideoWidth = drawSize.width * MAIN_VIDEO_WIDTH_PERCENT
            // The height keeps the camera aspect ratio: in a 1080x1920 draw area, width 540 and a
            // 720x1280 frame give 540 / 720 * 1280 = 960.
            val cameraVideoHeight = cameraVideoWidth / cameraVideoSize.width * cameraVideoSize.height

            // When switched, the window is placed so that a square of side cameraVideoWidth ends
            // bottomOffsetPixels above the bottom edge; otherwise its top sits at the top offset.
            val resultedVideoTop =
                if (isSwitchApplied) drawSize.height - bottomOffsetPixels - cameraVideoWidth else topOffsetPixels
            val resultedVideoStart = (drawSize.width - cameraVideoWidth) / 2
            // Round uses the full window width as the corner radius, so the corners are fully
            // rounded; any other applied action uses the scaled cameraVideoRadiusPx.
            val cornersRadius = if (appliedRectAction == EditorPipLayoutAction.Round) {
                cameraVideoWidth
            } else {
                cameraVideoRadius
            }
            val rect = RectF(
                resultedVideoStart,
                resultedVideoTop,
                resultedVideoStart + cameraVideoWidth,
                resultedVideoTop + cameraVideoHeight
            )

            // Vertical centering
            val centeringOffset = rect.width() / 2f - rect.height() / 2f
            // With the 540x960 example, the offset is 270 - 480 = -210, so the rect moves up 210
            // px and its middle lines up with the middle of the 540-px square footprint used
            // above.
            rect.offset(0f, centeringOffset)

            // Coordinates here are local to the frame box of cameraVideoWidth by cameraVideoHeight
            // that PathShape is given, not draw-area coordinates.
            val clipPath = Path()
            clipPath.moveTo(cameraVideoWidth, cameraVideoHeight)
            clipPath.addRoundRect(
                0f, cameraVideoHeight + centeringOffset,
                cameraVideoWidth, cameraVideoHeight + centeringOffset - cameraVideoWidth,
                cornersRadius, cornersRadius, Path.Direction.CW
            )

            // roundOut takes the smallest integer Rect that contains the float rect, so fractional
            // edges grow outward.
            return PiPParamsSourceDrawData(
                rect = Rect().also { rect.roundOut(it) },
                shape = PathShape(clipPath, cameraVideoWidth, cameraVideoHeight)
            )
        }

        /**
         * Places the extra video in the space the camera window leaves free, using the same scaled
         * offsets plus the gap between the two windows.
         */
        private fun calculatePlaybackVideoDrawParams(
            drawSize: Size,
            playbackVideoSize: Size
        ): PiPParamsSourceDrawData {
            val topOffset = scaleInSize(physicalScreenSize, PointF(0f, topOffsetPx), drawSize)
            val centerOffset = scaleInSize(physicalScreenSize, PointF(0f, centerOffsetPx), drawSize)
            val bottomOffset =
                scaleInSize(physicalScreenSize, PointF(0f, bottomOffsetPx), drawSize)

            val topOffsetyPx = topOffset.y
            val centerOffsetPx = centerOffset.y
            val bottomOffsetPx = bottomOffset.y

            val cameraVideoWidth = drawSize.width * MAIN_VIDEO_WIDTH_PERCENT

            // For a landscape or square frame in a 1080x1920 area, a 1920x1080 source gets height
            // 1080 / 1920 * 1080 = 607.5. A portrait source instead gets all the height left after
            // the camera footprint and the three offsets.
            val playbackVideoHeight = if (playbackVideoSize.width >= playbackVideoSize.height) {
                // playback video will stretch to the whole width of the draw area keeping aspect ratio
                (drawSize.width.toFloat() / playbackVideoSize.width) * playbackVideoSize.height
            } else {
                //playback video will occupy a space between camera video and bottom offset
                val freeSpace = drawSize.height - cameraVideoWidth - topOffsetyPx - bottomOffsetPx - centerOffsetPx
                freeSpace
            }

            // When switched, the camera sits at the bottom, so the playback ends centerOffsetPx
            // above the camera footprint; otherwise it starts centerOffsetPx below the footprint,
            // which itself starts at the top offset.
            val playbackVerticalOffset = if (isSwitchApplied) {
                drawSize.height - bottomOffsetPx - centerOffsetPx - cameraVideoWidth - playbackVideoHeight
            } else {
                cameraVideoWidth + topOffsetyPx + centerOffsetPx
            }

            val rect = if (playbackVideoSize.width >= playbackVideoSize.height) {
                RectF(
                    0f,
                    playbackVerticalOffset,
                    0f + drawSize.width,
                    playbackVerticalOffset + playbackVideoHeight
                )
            } else {
                // A portrait source keeps its aspect ratio from the free-space height and is
                // centered horizontally; in the landscape branch above it spans the full draw
                // width from x = 0.
                val playbackVideoWidth = (playbackVideoHeight / playbackVideoSize.height) * playbackVideoSize.width
                val horizontalOffset = (drawSize.width - playbackVideoWidth) / 2

                RectF(
                    horizontalOffset,
                    playbackVerticalOffset,
                    playbackVideoWidth + horizontalOffset,
                    playbackVerticalOffset + playbackVideoHeight
                )
            }

            // No clip shape is supplied for the playback, unlike the camera source.
            return PiPParamsSourceDrawData(
                rect = Rect().also { rect.roundOut(it) },
                shape = null
            )
        }
    }

    /**
     * Splits the draw area into two halves stacked vertically, one per source; the switch flag
     * decides which half gets the camera.
     */
    class TopBottom(
        isCameraAlignTop: Boolean = true,
        private val excludeActions: List<EditorPipLayoutAction> = emptyList()
    ) : EditorPipLayoutSettings(
        iconRes = R.drawable.ic_pip_layout_top_bottom,
        stringRes = R.string.pip_mode_top_bottom
    ) {

        /**
         * Starts true when the camera is not aligned to the top; SwitchVertical toggles it.
         */
        private var isSwitchApplied: Boolean = !isCameraAlignTop
        /**
         * Centered crops the extra video to fill its half; any other applied action lets it fit
         * without cropping.
         */
        private var appliedRectAction: PipLayoutAction = EditorPipLayoutAction.Centered

        private val allAvailableActions = setOf(
            EditorPipLayoutAction.SwitchVertical,
            EditorPipLayoutAction.Original,
            EditorPipLayoutAction.Centered
        )

        override val availableActions: Set<PipLayoutAction>
            get() = allAvailableActions
                .minus(appliedRectAction)
                .minus(excludeActions)

        override fun handleAction(action: PipLayoutAction): PipLayoutSettings {
            if (action == EditorPipLayoutAction.SwitchVertical) {
                isSwitchApplied = !isSwitchApplied
            } else {
                appliedRectAction = action
            }
            return this
        }

        /**
         * The camera always fills its half with center crop. The extra source crops only while
         * Centered is applied, and it always takes the half the camera does not use, because its
         * alignBottom is the inverse flag.
         */
        override val composition: PiPParamsComposition
            get() {
                return PiPParamsComposition(
                    listOf(
                        PiPParamsSource(
                            PiPParamsSourceType.CAMERA,
                            { outputSize, frameSize ->
                                calculateDrawParams(outputSize, frameSize, true, isSwitchApplied)
                            }
                        ),
                        PiPParamsSource(
                            PiPParamsSourceType.EXTRA,
                            { outputSize, frameSize ->
                                calculateDrawParams(
                                    outputSize, frameSize,
                                    appliedRectAction == EditorPipLayoutAction.Centered,
                                    !isSwitchApplied
                                )
                            }
                        )
                    )
                )
            }

        /**
         * Scales the frame to fill or fit a half-height slot, centers it in the top or bottom
         * half, and returns a clip rectangle in the frame's own coordinates that cuts away any
         * overflow.
         */
        private fun calculateDrawParams(
            drawSize: Size,
            rawVideoSize: Size,
            centerCrop: Boolean,
            alignBottom: Boolean
        ): PiPParamsSourceDrawData {
            val availableHeight = drawSize.height / 2f
            val availableWidth = drawSize.width.toFloat()

            val widthResult: Float
            val heightResult: Float
            // Fill means scaling by height when the frame is landscape, and fit means scaling by
            // height when it is portrait. For a 1080x1920 area (slot 1080x960) and a 1920x1080
            // frame with center crop, height is 960 and width is 960 / 1080 * 1920 = 1706.67.
            if (rawVideoSize.width >= rawVideoSize.height && centerCrop || rawVideoSize.width < rawVideoSize.height && !centerCrop) {
                heightResult = availableHeight
                widthResult = (availableHeight / rawVideoSize.height) * rawVideoSize.width
            } else {
                heightResult = (availableWidth / rawVideoSize.width) * rawVideoSize.height
                widthResult = availableWidth
            }
            val rect = RectF(0f, 0f, widthResult, heightResult)

            // Overflow makes this offset negative: (1080 - 1706.67) / 2 = -313.33. The vertical
            // offset adds availableHeight multiplied by alignBottom.intValue(), which selects the
            // half.
            val horizontalOffset = (availableWidth - widthResult) / 2f
            val verticalOffset =
                (availableHeight - heightResult) / 2f + alignBottom.intValue() * availableHeight

            rect.offset(horizontalOffset, verticalOffset)

            val clipRect = Rect().also { rect.roundOut(it) }

            val clipPath = Path()
            // Only overflow is clipped. In the 1706.67-wide example the clip runs from 313.33 to
            // 1393.33, keeping the middle 1080 px. When the frame is smaller than the slot both
            // offsets are 0, and the clip covers the whole slot without cutting anything.
            val clipHorizontalOffset = (widthResult - availableWidth).coerceAtLeast(0f) / 2f
            val clipVerticalOffset = (heightResult - availableHeight).coerceAtLeast(0f) / 2f
            clipPath.addRect(
                clipHorizontalOffset,
                clipVerticalOffset,
                clipHorizontalOffset + availableWidth,
                clipVerticalOffset + availableHeight,
                Path.Direction.CW
            )

            // The returned rect is the whole scaled frame, including any part that overflows;
            // cropping comes only from the PathShape.
            return PiPParamsSourceDrawData(
                rect = clipRect,
                shape = PathShape(clipPath, widthResult, heightResult)
            )
        }
    }

    /**
     * One source fills the draw area and the other sits in a small round or rounded-square window
     * near the top-start corner. The switch decides which source is full screen. The context is
     * only read for the default dimensions at construction.
     */
    class React(
        context: Context,
        isCameraMain: Boolean = true,
        private val excludeActions: List<EditorPipLayoutAction> = emptyList(),
        private val physicalScreenSize: Size,
        private val topOffsetPx: Float = context.resources.getDimension(R.dimen.pip_react_top_offset),
        private val startOffsetPx: Float = context.resources.getDimension(R.dimen.pip_react_start_offset),
        private val videoRadiusPx: Float = context.resources.getDimension(R.dimen.pip_react_video_radius),
    ) : EditorPipLayoutSettings(
        iconRes = R.drawable.ic_pip_layout_react,
        stringRes = R.string.pip_mode_react
    ) {

        companion object {
            /**
             * The window's width limit in both shapes is 40% of the draw width; the square
             * window's height limit is 30% of the draw height.
             */
            private const val PLAYBACK_VIDEO_CIRCLE_SIZE_PERCENT = 0.4f
            private const val PLAYBACK_VIDEO_MAX_WIDTH_PERCENT = 0.4f
            private const val PLAYBACK_VIDEO_MAX_HEIGHT_PERCENT = 0.3f
        }

        private val allAvailableActions = setOf(
            EditorPipLayoutAction.SwitchVertical,
            EditorPipLayoutAction.Square,
            EditorPipLayoutAction.Round,
            EditorPipLayoutAction.Centered,
            EditorPipLayoutAction.Original
        )

        /**
         * Both the applied shape action and the applied scale action are removed, so only the
         * other shape and the other scale option remain offered.
         */
        override val availableActions: Set<PipLayoutAction>
            get() = allAvailableActions
                .minus(appliedRectAction)
                .minus(appliedScaleAction)
                .minus(excludeActions)

        /**
         * False by default, which keeps the camera full screen and the extra source windowed.
         */
        private var isSwitchApplied: Boolean = !isCameraMain
        private var appliedRectAction: PipLayoutAction = EditorPipLayoutAction.Round
        private var appliedScaleAction: PipLayoutAction = EditorPipLayoutAction.Centered

        /**
         * Centered and Original only change the scale mode. Every other non-switch action becomes
         * the shape action, including actions that calculateWindowedDrawParams does not accept.
         */
        override fun handleAction(action: PipLayoutAction): PipLayoutSettings {
            if (action == EditorPipLayoutAction.SwitchVertical) {
                isSwitchApplied = !isSwitchApplied
            } else if (action == EditorPipLayoutAction.Centered) {
                appliedScaleAction = EditorPipLayoutAction.Centered
            } else if (action == EditorPipLayoutAction.Original) {
                appliedScaleAction = EditorPipLayoutAction.Original
            } else {
                appliedRectAction = action
            }
            return this
        }

        override val composition: PiPParamsComposition
            get() {
                // The order of the source types is fixed when this getter runs; later switches
                // take effect only on the next access to composition. The scale and shape modes
                // are still read at draw time.
                val (output1, output2)= if (isSwitchApplied) {
                    Pair(PiPParamsSourceType.EXTRA, PiPParamsSourceType.CAMERA)
                } else {
                    Pair(PiPParamsSourceType.CAMERA, PiPParamsSourceType.EXTRA)
                }
                return PiPParamsComposition(
                    listOf(
                        PiPParamsSource(
                            output1,
                            { outputSize, frameSize ->
                                calculateFullScreenSourceDrawParams(outputSize, frameSize)
                            }
                        ),
                        PiPParamsSource(
                            output2,
                            { outputSize, frameSize ->
                                calculateWindowedDrawParams(outputSize, frameSize)
                            }
                        )
                    )
                )
            }
        /**
         * Scales the full-screen source to fill or fit the whole draw area, centers it, and clips
         * away any overflow, using the same rules as the half-slot layouts.
         */
        private fun calculateFullScreenSourceDrawParams(
            drawSize: Size,
            rawVideoSize: Size
        ): PiPParamsSourceDrawData {
            val availableHeight = drawSize.height.toFloat()
            val availableWidth = drawSize.width.toFloat()

            val widthResult: Float
            val heightResult: Float
            // Centered fills the area and Original fits it. In a 1080x1920 area, a 1920x1080 frame
            // under Centered gets height 1920 and width 3413.33, so the clip offset is 1166.67.
            // Under Original it gets width 1080 and height 607.5, letterboxed with an offset of
            // 656.25 top and bottom.
            if ((rawVideoSize.width >= rawVideoSize.height && appliedScaleAction == EditorPipLayoutAction.Centered)
                || (rawVideoSize.width < rawVideoSize.height && appliedScaleAction == EditorPipLayoutAction.Original)
            ) {
                heightResult = availableHeight
                widthResult = (availableHeight / rawVideoSize.height) * rawVideoSize.width
            } else {
                widthResult = availableWidth
                heightResult = (availableWidth / rawVideoSize.width) * rawVideoSize.height
            }
            val rect = RectF(0f, 0f, widthResult, heightResult)

            val horizontalOffset = (availableWidth - widthResult) / 2f
            val verticalOffset = (availableHeight - heightResult) / 2f

            rect.offset(horizontalOffset, verticalOffset)

            val clipRect = Rect().also { rect.roundOut(it) }

            val clipPath = Path()
            val clipHorizontalOffset = (widthResult - availableWidth).coerceAtLeast(0f) / 2f
            val clipVerticalOffset = (heightResult - availableHeight).coerceAtLeast(0f) / 2f
            clipPath.addRect(
                clipHorizontalOffset,
                clipVerticalOffset,
                clipHorizontalOffset + availableWidth,
                clipVerticalOffset + availableHeight,
                Path.Direction.CW
            )

            return PiPParamsSourceDrawData(
                rect = clipRect,
                shape = PathShape(clipPath, widthResult, heightResult)
            )
        }

        /**
         * Dispatches on the applied shape; any shape action other than Round or Square throws when
         * a frame is drawn.
         */
        private fun calculateWindowedDrawParams(
            drawSize: Size,
            playbackVideoSize: Size
        ): PiPParamsSourceDrawData {
            return when (appliedRectAction) {
                EditorPipLayoutAction.Round -> {
                    calculateWindowedCircleDrawParams(drawSize, playbackVideoSize)
                }

                EditorPipLayoutAction.Square -> {
                    calculateWindowedSquareDrawParams(drawSize, playbackVideoSize)
                }

                else -> throw IllegalArgumentException("Not supported mode")
            }
        }

        /**
         * Fits the frame inside a box of 40% of the draw width by 30% of the draw height, keeping
         * its aspect ratio, and rounds its corners by the scaled radius.
         */
        private fun calculateWindowedSquareDrawParams(
            drawSize: Size,
            playbackVideoSize: Size
        ): PiPParamsSourceDrawData {
            val videoRadiusPixels =
                scaleInSize(physicalScreenSize, PointF(videoRadiusPx, videoRadiusPx), drawSize)
            val horizontalVerticalRadiusPixels = videoRadiusPixels
            val drawSizeXRadiusPixels = horizontalVerticalRadiusPixels.x
            val drawSizeYRadiusPixels = horizontalVerticalRadiusPixels.y

            var availableWidth = drawSize.width * PLAYBACK_VIDEO_CIRCLE_SIZE_PERCENT
            var availableHeight = drawSize.height * PLAYBACK_VIDEO_MAX_HEIGHT_PERCENT

            val cornersRadius: Float
            val widthResult: Float
            val heightResult: Float
            // Compares aspect ratios to pick the limiting side. With a 1080x1920 area the box is
            // 432x576 (ratio 0.75). A 1920x1080 frame (ratio 1.78) is limited by width: 432 wide
            // and 243 tall, with the radius taken from the x component.
            if ((playbackVideoSize.width.toDouble() / playbackVideoSize.height) >= (availableWidth / availableHeight)) {
                widthResult = availableWidth
                heightResult = (availableWidth / playbackVideoSize.width) * playbackVideoSize.height
                cornersRadius = drawSizeXRadiusPixels
            } else {
                heightResult = availableHeight
                widthResult = (availableHeight / playbackVideoSize.height) * playbackVideoSize.width
                cornersRadius = drawSizeYRadiusPixels
            }

            val rect = RectF(0f, 0f, widthResult, heightResult)

            val translationPixels = scaleInSize(
                physicalScreenSize, PointF(
                    startOffsetPx,
                    topOffsetPx
                ),
                drawSize
            )
            // Starts from the left edge of a region with the physical screen's aspect ratio,
            // fitted to the draw height and centered. For a 1080x1920 draw area and a 1080x2400
            // screen: 540 - (1920 / 2400 * 1080) / 2 = 108. The scaled start offset is then added.
            val horizontalOffset =
                (drawSize.width / 2f) - drawSize.height.toFloat() / physicalScreenSize.height * physicalScreenSize.width / 2f +
                        translationPixels.x
            val verticalOffset = translationPixels.y
            rect.offset(horizontalOffset, verticalOffset)
            val clipPath = Path()
            clipPath.addRoundRect(
                0f,
                0f,
                widthResult,
                heightResult,
                cornersRadius,
                cornersRadius,
                Path.Direction.CW
            )

            return PiPParamsSourceDrawData(
                rect = Rect().also { rect.roundOut(it) },
                shape = PathShape(clipPath, widthResult, heightResult)
            )
        }

        /**
         * Scales the frame so its shorter side equals 40% of the draw width, then clips a centered
         * square with rounded corners. The longer side overflows and is cut away.
         */
        private fun calculateWindowedCircleDrawParams(
            drawSize: Size,
            playbackVideoSize: Size
        ): PiPParamsSourceDrawData {
            var availableWidth = drawSize.width * PLAYBACK_VIDEO_CIRCLE_SIZE_PERCENT

            val widthResult: Float
            val heightResult: Float
            // With a 1080-wide area the shorter side is 432, so a 1920x1080 frame becomes 768x432.
            if (playbackVideoSize.width >= playbackVideoSize.height) {
                heightResult = availableWidth
                widthResult = (availableWidth / playbackVideoSize.height) * playbackVideoSize.width
            } else {
                widthResult = availableWidth
                heightResult = (availableWidth / playbackVideoSize.width) * playbackVideoSize.height
            }

            val clipShapeStartHorizontalOffset: Float
            val clipShapeStartVerticalOffset: Float
            // Insets the clip so the kept square is centered: (768 - 432) / 2 = 168 on the long
            // axis, 0 on the short one.
            if (widthResult >= heightResult) {
                clipShapeStartHorizontalOffset = widthResult / 2 - heightResult / 2
                clipShapeStartVerticalOffset = 0f
            } else {
                clipShapeStartVerticalOffset = heightResult / 2 - widthResult / 2
                clipShapeStartHorizontalOffset = 0f
            }

            val rect = RectF(0f, 0f, widthResult, heightResult)

            val translationPixels = scaleInSize(
                physicalScreenSize,
                PointF(startOffsetPx, topOffsetPx),
                drawSize
            )
            // The clip inset is subtracted so the visible square, not the whole overflowing frame,
            // lands at the same anchor point as the square window.
            val horizontalOffset =
                (drawSize.width / 2f) - drawSize.height.toFloat() / physicalScreenSize.height * physicalScreenSize.width / 2f +
                        translationPixels.x - clipShapeStartHorizontalOffset
            val verticalOffset = translationPixels.y - clipShapeStartVerticalOffset
            rect.offset(horizontalOffset, verticalOffset)
            val clipPath = Path()
            // A corner radius of heightResult is at least half the side of the clipped square,
            // which makes the clip round.
            clipPath.addRoundRect(
                clipShapeStartHorizontalOffset,
                clipShapeStartVerticalOffset,
                widthResult - clipShapeStartHorizontalOffset,
                heightResult - clipShapeStartVerticalOffset,
                heightResult,
                heightResult,
                Path.Direction.CW
            )
            return PiPParamsSourceDrawData(
                rect = Rect().also { rect.roundOut(it) },
                shape = PathShape(clipPath, widthResult, heightResult)
            )
        }
    }

    /**
     * Splits the draw area into left and right columns, one per source; the switch flag decides
     * which column gets the camera.
     */
    class LeftRight(
        isCameraAlignLeft: Boolean = true,
        private val excludeActions: List<EditorPipLayoutAction> = emptyList()
    ) : EditorPipLayoutSettings(
        iconRes = R.drawable.ic_pip_layout_left_right,
        stringRes = R.string.pip_mode_left_right
    ) {

        /**
         * Starts true when the camera is not aligned to the left; SwitchHorizontal toggles it.
         */
        private var isSwitchApplied: Boolean = !isCameraAlignLeft
        private var appliedRectAction: PipLayoutAction = EditorPipLayoutAction.Centered

        private val allAvailableActions = setOf(
            EditorPipLayoutAction.SwitchHorizontal,
            EditorPipLayoutAction.Original,
            EditorPipLayoutAction.Centered,
        )

        override val availableActions: Set<PipLayoutAction>
            get() = allAvailableActions
                .minus(appliedRectAction)
                .minus(excludeActions)

        override fun handleAction(action: PipLayoutAction): PipLayoutSettings {
            if (action == EditorPipLayoutAction.SwitchHorizontal) {
                isSwitchApplied = !isSwitchApplied
            } else {
                appliedRectAction = action
            }
            return this
        }

        /**
         * Same pairing as the stacked layout: the camera always crops to fill, the extra crops
         * only under Centered, and the extra takes the opposite column.
         */
        override val composition: PiPParamsComposition
            get() {
                return PiPParamsComposition(
                    listOf(
                        PiPParamsSource(
                            PiPParamsSourceType.CAMERA,
                            { outputSize, frameSize ->
                                calculateDrawParams(outputSize, frameSize, true, isSwitchApplied)
                            }
                        ),
                        PiPParamsSource(
                            PiPParamsSourceType.EXTRA,
                            { outputSize, frameSize ->
                                calculateDrawParams(
                                    outputSize, frameSize,
                                    appliedRectAction == EditorPipLayoutAction.Centered,
                                    !isSwitchApplied
                                )
                            }
                        )
                    )
                )
            }

        /**
         * Works like the stacked version, but the slot is half the width and half the height,
         * centered vertically in the full draw height, in the left or right column.
         */
        private fun calculateDrawParams(
            drawSize: Size,
            rawVideoSize: Size,
            centerCrop: Boolean,
            alignRight: Boolean
        ): PiPParamsSourceDrawData {
            val availableHeight = drawSize.height.toFloat()
            val availableWidth = drawSize.width / 2f
            // This equals half the draw height: a 1080x1920 area gives a 540x960 slot.
            val pieceHeight = availableWidth / drawSize.width * drawSize.height

            val widthResult: Float
            val heightResult: Float
            // For a 1920x1080 frame with center crop, height is 960 and width is 1706.67. Without
            // crop, width is 540 and height is 303.75.
            if (rawVideoSize.width >= rawVideoSize.height && centerCrop || rawVideoSize.width < rawVideoSize.height && !centerCrop) {
                heightResult = pieceHeight
                widthResult = (pieceHeight / rawVideoSize.height) * rawVideoSize.width
            } else {
                heightResult = (availableWidth / rawVideoSize.width) * rawVideoSize.height
                widthResult = availableWidth
            }

            val rect = RectF(0f, 0f, widthResult, heightResult)

            // The horizontal offset adds availableWidth multiplied by alignRight.intValue() to
            // select the column. The vertical offset centers within the full height, so the
            // 960-tall example starts at (1920 - 960) / 2 = 480.
            val horizontalOffset = (availableWidth - widthResult) / 2f + alignRight.intValue() * availableWidth
            val verticalOffset =  (availableHeight - heightResult) / 2f

            rect.offset(horizontalOffset, verticalOffset)

            val clipRect = Rect().also { rect.roundOut(it) }

            val clipPath = Path()
            val clipHorizontalOffset = (widthResult - availableWidth).coerceAtLeast(0f) / 2f
            // Overflow is measured against the slot height pieceHeight, not the full draw height,
            // so the clip keeps a slot-sized window centered in the frame.
            val clipVerticalOffset = (heightResult - pieceHeight).coerceAtLeast(0f) / 2f
            clipPath.addRect(
                clipHorizontalOffset,
                clipVerticalOffset,
                clipHorizontalOffset + availableWidth,
                clipVerticalOffset + pieceHeight,
                Path.Direction.CW
            )

            return PiPParamsSourceDrawData(
                rect = clipRect,
                shape = PathShape(clipPath, widthResult, heightResult)
            )
        }
    }
}
