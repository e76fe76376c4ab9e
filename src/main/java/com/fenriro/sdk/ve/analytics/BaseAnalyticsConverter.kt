/*
 * Turns an export-finished editor event into a flat map of analytics properties, and maps any
 * other event to an empty map. convert takes the event's list of exported videos and passes it to
 * three helpers. getAspectTitle matches a ratio against the provider's available aspects.
 * buildPptEffectsUsage counts distinct effects per category. buildSources counts distinct sources
 * per source type and distinct music by URI. Entries from buildVideoEditorSdkInfo are added last,
 * so they replace any key of the same name.
 */
package com.fenriro.sdk.ve.analytics

import com.fenriro.sdk.core.analytics.AppAnalytics
import com.fenriro.sdk.core.analytics.AppAnalyticsEvent
import com.fenriro.sdk.core.domain.VideoSourceType
import com.fenriro.sdk.core.ext.CoreTimeUtils
import com.fenriro.sdk.token.storage.ext.buildVideoEditorSdkInfo
import com.fenriro.sdk.ve.data.EditorAspectSettings
import com.fenriro.sdk.ve.data.VideoInfo
import com.fenriro.sdk.ve.data.aspect.AspectsProvider
import com.fenriro.sdk.ve.data.countUniqueSpeedEffects
import com.fenriro.sdk.ve.data.countUniqueVisualEffectsByType
import kotlin.math.abs

abstract class BaseAnalyticsConverter(
    private val aspectsProvider: AspectsProvider
) : AppAnalytics.AppAnalyticsEventConverter {

    /**
     * Only ExportFinished produces data in this implementation; every other event, such as
     * FlowAnalyticsEvent.VideoEditorOpened, yields an empty map.
     */
    override fun convert(event: AppAnalyticsEvent): Map<String, Any?> {
        return when (event) {
            is EditorAnalyticsEvent.ExportFinished -> {
                val videoList = event.info
                // mapNotNull drops videos whose ratio matches no known aspect, and only the first
                // remaining title is reported, so an empty list or no match leaves the aspect
                // value null.
                val aspectRatioTitleList = videoList
                    .mapNotNull {
                        getAspectTitle(it.aspectRatio)
                    }
                // Export time is summed over all videos, e.g. 1200 ms and 800 ms give 2000 ms
                // before milli2sec converts it to seconds.
                val durationMs = videoList.sumOf { it.exportTaskDurationMs }
                // Video duration comes from the first video only; with an empty list it falls back
                // to 0 ms.
                val firstVideo = videoList.firstOrNull()
                // Resolutions are the string form of each size collected into a set, so videos of
                // the same size are reported once.
                mapOf(
                    KEY_EXPORT_SUCCESS to event.exportSuccess,
                    KEY_ASPECT_RATIO to aspectRatioTitleList.firstOrNull(),
                    KEY_VIDEO_RESOLUTIONS to videoList.map { "${it.size}" }.toSet(),
                    KEY_PPT_EFFECTS to buildPptEffectsUsage(videoList),
                    KEY_SOURCES to buildSources(videoList),
                    KEY_EXPORT_DURATION to CoreTimeUtils.milli2sec(durationMs),
                    KEY_VIDEO_DURATION to CoreTimeUtils.milli2sec(firstVideo?.exportedVideoDurationMs ?: 0L),
                    KEY_VIDEO_COUNT to videoList.size,
                ) + buildVideoEditorSdkInfo()
            }
            else -> emptyMap()
        }
    }

    /**
     * Maps current aspect ratio value to human readable aspect ratio title
     * @return human readable aspect ratio. Can be '16x9', '4x3', '4x5', '9x16' or 'original'
     */
    private fun getAspectTitle(aspect: Double): String? {
        // Ratios are doubles, so they are compared within 0.00001 rather than by equality. For
        // example, 0.5625 and 0.562504 differ by 0.000004 and match. find returns the first
        // available aspect within that range.
        return aspectsProvider.availableAspects
            .find {
                abs(it.aspectRatio.aspect - aspect) < 0.00001
            }
            ?.let {
                // A matched aspect of any settings type not listed here gives null, just as no
                // match does.
                when (it) {
                    is EditorAspectSettings.Original -> VALUE_ASPECT_ORIGINAL
                    is EditorAspectSettings._16_9 -> VALUE_ASPECT_16_9
                    is EditorAspectSettings._4_3 -> VALUE_ASPECT_4_3
                    is EditorAspectSettings._4_5 -> VALUE_ASPECT_4_5
                    is EditorAspectSettings._9_16 -> VALUE_ASPECT_9_16
                    else -> null
                }
            }
    }

    /**
     * Each key is paired with a numeric type code passed to countUniqueVisualEffectsByType, while
     * speed uses its own counter; every count spans all videos in the list.
     */
    private fun buildPptEffectsUsage(videoList: List<VideoInfo>): Map<String, Int> {
        return mapOf(
            KEY_VISUAL to (countUniqueVisualEffectsByType(videoList, 1)),
            KEY_SPEED to (countUniqueSpeedEffects(videoList)),
            KEY_MASK to (countUniqueVisualEffectsByType(videoList, 4)),
            KEY_COLOR to (countUniqueVisualEffectsByType(videoList, 0)),
            KEY_TEXT to (countUniqueVisualEffectsByType(videoList, 7)),
            KEY_STICKER to (countUniqueVisualEffectsByType(videoList, 2)),
            KEY_BLUR to (countUniqueVisualEffectsByType(videoList, 6)),
        )
    }

    /**
     * Each source count flattens the filtered sources of every video and then removes duplicates
     * by title, so a clip used in two videos counts once. Audio instead removes duplicate music
     * effects by sourceUri.
     */
    private fun buildSources(videoList: List<VideoInfo>): Map<String, Int> {
        return mapOf(
            KEY_CAMERA to videoList.flatMap {
                it.filterSources(VideoSourceType.CAMERA)
            }.distinctBy { it.title }.size,
            KEY_GALLERY to videoList.flatMap {
                it.filterSources(VideoSourceType.GALLERY)
            }.distinctBy { it.title }.size,
            KEY_PIP to videoList.flatMap {
                it.filterSources(VideoSourceType.PIP)
            }.distinctBy { it.title }.size,
            KEY_SLIDESHOW to videoList.flatMap {
                // The slideshow count merges two source types into a single number.
                it.filterSources(VideoSourceType.SLIDESHOW, VideoSourceType.CAMERA_SLIDESHOW)
            }.distinctBy { it.title }.size,
            KEY_AUDIO to videoList
                .flatMap { it.musicEffects }
                .distinctBy { it.sourceUri }
                .size
        )
    }

    /**
     * The keys name the properties in the map convert builds, and the values are the aspect titles
     * getAspectTitle can return.
     */
    protected companion object {
        private const val KEY_EXPORT_SUCCESS = "export_success"
        private const val KEY_ASPECT_RATIO = "aspect_ratio"
        private const val KEY_VIDEO_RESOLUTIONS = "video_resolutions"

        private const val KEY_PPT_EFFECTS = "ppt_effects"
        private const val KEY_VISUAL = "visual"
        private const val KEY_SPEED = "speed"
        private const val KEY_MASK = "mask"
        private const val KEY_COLOR = "color"
        private const val KEY_TEXT = "text"
        private const val KEY_STICKER = "sticker"
        private const val KEY_BLUR = "blur"

        private const val KEY_SOURCES = "sources"
        private const val KEY_CAMERA = "camera"
        private const val KEY_GALLERY = "gallery"
        private const val KEY_PIP = "pip"
        private const val KEY_SLIDESHOW = "slideshow"
        private const val KEY_AUDIO = "audio"

        private const val KEY_EXPORT_DURATION = "export_duration"
        private const val KEY_VIDEO_DURATION = "video_duration"
        private const val KEY_VIDEO_COUNT = "video_count"

        private const val VALUE_ASPECT_ORIGINAL = "original"
        private const val VALUE_ASPECT_16_9 = "16x9"
        private const val VALUE_ASPECT_4_3 = "4x3"
        private const val VALUE_ASPECT_4_5 = "4x5"
        private const val VALUE_ASPECT_9_16 = "9x16"
    }
}
