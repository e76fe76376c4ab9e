/*
 * Builds the export result bundle for an editing session: the caller's input parcelable plus an
 * output bundle. That output bundle holds an analytics JSON string, an array of music track
 * records and a JSON array describing blur regions. Each payload reads the session params file
 * through SessionJsonSerializer and combines it with the VideoInfo list passed in. Blur data turns
 * each blur effect's rectangle into percentages of the video frame.
 */
package com.fenriro.sdk.ve.flow.export

import android.os.Bundle
import android.os.Parcelable
import androidx.core.os.bundleOf
import com.fenriro.sdk.token.storage.CoroutineDispatcherProvider
import com.fenriro.sdk.core.data.Serialization
import com.fenriro.sdk.core.data.SessionSerializer
import com.fenriro.sdk.core.ext.CoreTimeUtils
import com.fenriro.sdk.effects.ve.VideoEffectsHelper
import com.fenriro.sdk.effects.ve.mask.MaskDrawable
import com.fenriro.sdk.export.data.ExportBundleProvider
import com.fenriro.sdk.ve.data.VideoInfo
import com.fenriro.sdk.ve.effects.Effects
import com.fenriro.sdk.ve.effects.VisualTimedEffect
import com.fenriro.sdk.veui.data.EditorSessionHelper
import com.fenriro.sdk.veui.data.SessionJsonSerializer
import com.fenriro.sdk.veui.domain.SerializableObjectEffectParams
import com.fenriro.sdk.veui.domain.effects.ObjectEffect
import com.fenriro.sdk.core.effects.RectParams
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import kotlin.math.hypot
import kotlin.math.max

class ExtendedExportBundleProvider(
    private val sessionHelper: EditorSessionHelper,
    private val sessionSerializer: SessionSerializer
) : ExportBundleProvider {

    private val scope = CoroutineScope(CoroutineDispatcherProvider.IO)

    /**
     * Returns at once; the Deferred completes after the analytics, music and blur payloads are
     * built in that order on the IO dispatcher, and any exception thrown while building them is
     * rethrown on await.
     */
    override fun createBundleAsync(inputData: Parcelable?, videosInfo: List<VideoInfo>): Deferred<Bundle> = scope.async {
        bundleOf(
            "export_input" to inputData,
            "export_output" to Bundle().apply {
                putString("analytics", createExportData(videosInfo))
                putParcelableArray("audio", extractMusicEffects().toTypedArray())
                putString("pixelate",extractBlurEffects(videosInfo))
            },
        )
    }

    /**
     * Typed effects are read only to find text and sticker details for object effects. Duration
     * comes from the first video alone and is 0 ms when the list is empty. Sets drop duplicates,
     * so two 1920x1080 videos give one resolution entry, and video_count counts distinct sources
     * across all videos rather than videos.
     */
    fun createExportData(videosInfo: List<VideoInfo>): String {
        val effects = SessionJsonSerializer.deserializeTypedEffects(sessionHelper.getSessionParamsFile())
        val objectEffects = effects
            .filterIsInstance<SerializableObjectEffectParams>()

        val exportData = mapOf(
            "video_duration" to CoreTimeUtils.milli2sec(videosInfo.firstOrNull()?.exportedVideoDurationMs ?: 0L),
            "video_resolutions" to videosInfo.map { it.size.toString() }.toSet(),
            "camera_effects" to sessionSerializer.deserializeCameraEffects().toSet(),
            "post_processing_effects" to
                    videosInfo.map { getEffectsInfo(it.effects, objectEffects) }
                        .flatten().toSet(),
            "video_count" to videosInfo.map { it.sources }.flatten().toSet().count(),
            "video_sources" to
                    videosInfo.map { it.sources }
                        .flatten().toSet().map {
                            mapOf(
                                "title" to it.title,
                                "type" to it.type,
                                "duration" to it.duration,
                                "startTime" to CoreTimeUtils.milli2sec(it.startMs),
                                "endTime" to CoreTimeUtils.milli2sec(it.endMs)
                            )
                        }
        )
        return JSONObject(exportData).toString()
    }

    /**
     * Visual effects come first, then speed effects, in stack order. An effect with an unhandled
     * type code, a class with no resource id, or no matching object params maps to null, and
     * mapNotNull drops it.
     */
    private fun getEffectsInfo(
        effects: Effects,
        objectEffects: List<SerializableObjectEffectParams>
    ) =
        (effects.visualStack + effects.speedStack).map { effect ->
            // Drawable type codes select how each effect is serialized
            when (effect.drawable.type) {
                // Takes the file name of the drawable's cache key without its extension, so a key
                // ending in foo.cube gives foo.
                0 -> Serialization.prepareLutEffect(
                    File((effect as VisualTimedEffect).drawable.cacheKey).nameWithoutExtension
                )

                1 -> VideoEffectsHelper.getResIdByEffectClass(effect.drawable.javaClass.simpleName)
                    ?.let { Serialization.prepareFxEffect(it) }

                8 -> VideoEffectsHelper.getResIdByEffectClass(effect.drawable.javaClass.simpleName)
                    ?.let { Serialization.prepareTransitionEffect(it) }

                3 -> VideoEffectsHelper.getResIdByEffectClass(effect.drawable.javaClass.simpleName)
                    ?.let { Serialization.prepareTimeEffect(it) }

                // Object effects are matched to their serialized params by drawable uuid. The
                // first match decides whether the text content or the sticker title is reported.
                2, 7, 10 -> {
                    when (
                        val params = objectEffects
                            .firstOrNull { it.uuid.uuid == effect.drawable.uuid }
                    ) {
                        is SerializableObjectEffectParams.Text ->
                            Serialization.prepareTextEffect(
                                params.appearanceParams.text
                            )

                        is SerializableObjectEffectParams.Sticker ->
                            Serialization.prepareStickerEffect(
                                params.title
                            )

                        else -> null
                    }
                }

                4 -> getName((effect as VisualTimedEffect).drawable as MaskDrawable)

                else -> null
            }
        }.mapNotNull { it }

    /**
     * Wraps each deserialized music effect in a parcelable record so the list can be stored with
     * putParcelableArray.
     */
    fun extractMusicEffects() =
        SessionJsonSerializer.deserializeMusicEffects(sessionHelper.getSessionParamsFile()).map {
            MusicEffectExportData(
                title = it.sourceTitle,
                type = it.type,
                uri = it.sourceUri,
            )
        }

    /**
     * Pairs every video with every blur param and looks the uuid up in that video's effects. A
     * blur is therefore emitted once for each video that contains it. Only visual timed effects
     * whose provider is RectParams with non-null render params contribute.
     */
    fun extractBlurEffects(videosInfo:List<VideoInfo>): String {
        val params = SessionJsonSerializer.deserializeBlurEffects(sessionHelper.getSessionParamsFile())
        val list = mutableListOf<ExportBlurData>()
        videosInfo.forEach { videoInfo ->
            params.forEach { effectParams ->
                when (val effect = videoInfo.effects.getEffect(effectParams.uuid.uuid)) {
                    is VisualTimedEffect -> {
                        if (effect.drawable.renderParamsProvider is RectParams &&
                            effect.drawable.renderParamsProvider.getRenderParams() != null
                        ) {
                            // Fetched a second time because the earlier null check is on a call
                            // result, which cannot be smart-cast.
                            val coords = requireNotNull(effect.drawable.renderParamsProvider.getRenderParams())
                            val data = FloatArray(coords.capacity())
                            coords.get(data)
                            // Copying advances the buffer's position; rewinding restores it so
                            // later readers of the same buffer start from the beginning.
                            coords.rewind()
                            // Values at indices 0, 1, 6 and 7 are used as left, top, right and
                            // bottom. They are later divided by the frame size, so they share its
                            // units.
                            var left = data[0]
                            var top = data[1]
                            var right = data[6]
                            var bottom = data[7]
                            val frameWidth = videoInfo.size.width.toFloat()
                            val frameHeight = videoInfo.size.height.toFloat()
                            var height = bottom - top
                            var width = right - left
                            val centerX = left + width / 2
                            val centerY = top + height / 2
                            val biggerSide = max(frameWidth, frameHeight)
                            val biggerEffectSize = max(width, height)
                            // Radius is measured against the frame's longer side. A 200x100 effect
                            // in a 1920x1080 frame gives 200/1920/2 ≈ 0.052 for a circle and
                            // hypot(200,200)/1920 ≈ 0.147 for a square, stored as 5.2 and 14.7
                            // after the ×100 below. Other shapes get 0.
                            val radiusPercent = when {
                                ObjectEffect.BlurEffect.ShapeType.isCircle(effectParams.type) ->
                                    biggerEffectSize / biggerSide / 2
                                ObjectEffect.BlurEffect.ShapeType.isSquare(effectParams.type) -> {
                                    val diagonal = hypot(
                                        biggerEffectSize.toDouble(),
                                        biggerEffectSize.toDouble()
                                    ).toFloat()
                                    diagonal / biggerSide
                                }
                                else -> 0f
                            }
                            // The centre becomes a percentage of frame width and height, so
                            // centreX 960 in a 1920-wide frame gives 50. The end time is start
                            // plus duration.
                            list.add(
                                ExportBlurData(
                                    effectParams.uuid.toString(),
                                    effectParams.type, effectParams.startOnTimelineMs,
                                    effectParams.startOnTimelineMs + effectParams.effectDurationMs,
                                    ExportBlurData.CoordinateParams(
                                        x_percent = centerX / frameWidth * 100,
                                        y_percent = centerY / frameHeight * 100,
                                        source_width_px = frameWidth,
                                        source_height_px = frameHeight,
                                        radius_percent = radiusPercent * 100,
                                    )
                                )
                            )
                        }
                    }
                }
            }
        }
        // ExportBlurSerializer converts each collected entry; an empty list yields an empty JSON
        // array string.
        val array = JSONArray()
        list.forEach {
            val obj = ExportBlurSerializer.createExportBlurDataJsonObject(it)
            array.put(obj)
        }
        return array.toString()
    }

    /**
     * Uses the mask URI's last path segment, or an empty string when the URI or its path is
     * absent.
     */
    private fun getName(maskEffect: MaskDrawable) =
        Serialization.prepareMaskEffect(maskEffect.effectUri?.lastPathSegment ?: "")
}
