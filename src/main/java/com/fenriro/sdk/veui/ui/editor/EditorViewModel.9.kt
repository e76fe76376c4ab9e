package com.fenriro.sdk.veui.ui.editor

import android.graphics.Bitmap
import android.graphics.Matrix
import android.net.Uri
import android.os.ParcelUuid
import android.util.Log
import androidx.lifecycle.MutableLiveData
import com.fenriro.sdk.token.storage.CoroutineDispatcherProvider
import com.fenriro.sdk.core.effects.EffectDrawable
import com.fenriro.sdk.core.effects.EffectProvider
import com.fenriro.sdk.core.effects.EqualizerEffect
import com.fenriro.sdk.core.effects.RectParams
import com.fenriro.sdk.effects.ve.VideoEffectProvider
import com.fenriro.sdk.effects.ve.VideoEffectsHelper
import com.fenriro.sdk.effects.ve.blur.MaskReloader
import com.fenriro.sdk.effects.ve.transitions.TransitionEffectProvider
import com.fenriro.sdk.ve.domain.VideoRecordRange
import com.fenriro.sdk.ve.effects.TypedTimedEffect
import com.fenriro.sdk.ve.effects.VisualTimedEffect
import com.fenriro.sdk.ve.ext.DurationHelper
import com.fenriro.sdk.ve.ext.setCoordinates
import com.fenriro.sdk.ve.thumbs.ThumbCollectorHandler
import com.fenriro.sdk.ve.thumbs.ThumbRequestParams
import com.fenriro.sdk.ve.thumbs.VideoThumbsMessageConsumer
import com.fenriro.sdk.ve.thumbs.VideoThumbsMessageHandler
import com.fenriro.sdk.veui.data.EditorAREffectHandler
import com.fenriro.sdk.veui.data.EditorSessionHelper
import com.fenriro.sdk.veui.domain.ActionEffectsHelper
import com.fenriro.sdk.veui.domain.EditorEffects
import com.fenriro.sdk.veui.domain.EffectsRepository
import com.fenriro.sdk.veui.domain.ObjectEffectCoordinatesParams
import com.fenriro.sdk.veui.domain.SerializableEffectParams
import com.fenriro.sdk.veui.domain.SerializableMusicEffectParams
import com.fenriro.sdk.veui.domain.SerializableObjectEffectParams
import com.fenriro.sdk.veui.domain.SerializableTimedEffectParams
import com.fenriro.sdk.veui.domain.ThumbAspect
import com.fenriro.sdk.veui.domain.ThumbAspectProvider
import com.fenriro.sdk.veui.domain.ThumbCollectorsCache
import com.fenriro.sdk.veui.domain.TimeLineEntryPosition
import com.fenriro.sdk.veui.domain.effects.EditorMusicEffect
import com.fenriro.sdk.veui.domain.effects.ObjectEffect
import com.fenriro.sdk.veui.ext.createBlurMaskBitmap
import com.fenriro.sdk.veui.ext.deepCopy
import com.fenriro.sdk.veui.ext.drawBlurMask
import com.fenriro.sdk.veui.ext.findEffectByUuid
import com.fenriro.sdk.veui.ui.EditorBaseViewModel
import com.fenriro.sdk.veui.ui.PlayState
import com.fenriro.sdk.veui.ui.widget.ThumbnailsView
import java.util.Stack
import java.util.UUID
import kotlin.reflect.full.memberProperties
import kotlinx.coroutines.withContext

class EditorViewModel(
) : EditorBaseViewModel(), VideoThumbsMessageConsumer {

    /**
     * VideoThumbsMessage assistant object to send requests to collect thumbnails.
     */

    private lateinit var thumbsMessageHandler: VideoThumbsMessageHandler

    /**
     * A helper to hold current set of effects applied to the video editing session.
     */
    internal var actionEffectsHelper: ActionEffectsHelper? = null

    /**
     * Handler of the AR mask effects.
     */
    internal lateinit var arEffectHandler: EditorAREffectHandler

    /**
     * A helper to load stored session data such as blur mask bitmaps.
     */
    internal lateinit var sessionHelper: EditorSessionHelper

    /**
     * SDK editor effects
     */
    internal lateinit var editorEffects: EditorEffects

    private lateinit var effectsRepository: EffectsRepository

    private lateinit var thumbCollectorsCache: ThumbCollectorsCache
    private lateinit var thumbAspectProvider: ThumbAspectProvider

    private lateinit var objectsEffectsData: MutableLiveData<Set<ObjectEffect>>
    private lateinit var visualEffectsHistoryStack: Stack<ArrayList<TimeLineEntryPosition>>
    private lateinit var timeEffectsHistoryStack: Stack<ArrayList<TimeLineEntryPosition>>

    private lateinit var transformationMatrix: Matrix
    private lateinit var durationHelper: DurationHelper
    private lateinit var maskEffectsHistoryStack: Stack<ArrayList<TimeLineEntryPosition>>
    private var thumbsCollectorHandler: ThumbCollectorHandler? = null

    /**
     * Does nothing if there is no helper or the uuid isn't found.
     */
    private inline fun findEffectToRestore(uuid: UUID, block: (TypedTimedEffect<*>) -> Unit) {
        actionEffectsHelper?.currentEffects
            ?.let { findEffectByUuid(it, uuid) }
            ?.let(block)
    }

    // Effect type ids: 1001 - AR masks, 2001 - visual effects, 2002 - time effects
    private fun getEffectsHistory(effectTypeId: Int): Stack<ArrayList<TimeLineEntryPosition>> {
        return when (effectTypeId) {
            // Returns a deep copy so callers can change the result without touching the stored
            // history. Unknown ids get an empty stack.
            1001 -> maskEffectsHistoryStack.deepCopy()
            2001 -> visualEffectsHistoryStack.deepCopy()
            2002 -> timeEffectsHistoryStack.deepCopy()
            else -> Stack()
        }
    }

    private fun notifyPlayState(state: PlayState) {
        // LiveData.setValue must be called on the main thread.
        getPlayState().value = state
    }

    private fun stopVideoThumbsThread() {
        thumbsCollectorHandler?.stopCollection()
    }

    // Effect types: 1 - visual, 8 - transition, 3 - time, 4 - AR mask
    private fun getEffectProvider(effectInfo: SerializableTimedEffectParams): EffectProvider<EffectDrawable>? {
        // Matches by the simple class name of a newly provided drawable, so provide() runs for
        // each candidate and the first match wins. Returns null when nothing matches.
        return when (effectInfo.type) {
            1 -> editorEffects.visual
                .firstOrNull {
                    (it as VideoEffectProvider<*>).provide().javaClass.simpleName == effectInfo.drawableClassName
                }

            8 -> editorEffects.transitions
                .firstOrNull {
                    (it as TransitionEffectProvider<*>).provide().javaClass.simpleName == effectInfo.drawableClassName
                }

            3 -> editorEffects.time
                .firstOrNull {
                    (it as VideoEffectProvider<*>).provide().javaClass.simpleName == effectInfo.drawableClassName
                }

            // AR masks are matched by effect Uri text against additionalInfo. The result is null
            // if the mask list has no value yet.
            4 -> arEffectHandler.arMasksData.value
                ?.firstOrNull { it.effectUri.toString() == effectInfo.additionalInfo }
                ?.let { effect ->
                    object : EffectProvider<EffectDrawable> {
                        // Each provide() call builds a new mask effect.
                        override fun provide(): EffectDrawable = VideoEffectsHelper.createMaskEffect(effect.effectUri)
                    }
                }

            else -> null
        }
    }

    private fun getEffectsHistoryStack(type: Int): Stack<ArrayList<TimeLineEntryPosition>>? {
        return when (type) {
            1 -> visualEffectsHistoryStack
            3 -> timeEffectsHistoryStack
            4 -> maskEffectsHistoryStack
            // Transitions keep no history: each call returns a new empty stack, so anything pushed
            // onto it is lost. Unknown types return null.
            8 -> Stack()
            else -> null
        }
    }

    private fun getCurrentObjectEffects(): Collection<ObjectEffect> {
        return objectsEffectsData.value ?: emptyList()
    }

    private fun getCurrentBlurEffects(): List<ObjectEffect.BlurEffect> {
        return getCurrentObjectEffects().filterIsInstance<ObjectEffect.BlurEffect>()
    }

    internal fun putBlurEffect(
        parcelUuid: ParcelUuid,
        maskBitmap: Bitmap,
        coordinatesParams: ObjectEffectCoordinatesParams,
        startOnTimelineMs: Long,
        effectDurationMs: Long,
        timelineIndex: Int,
        creationTimestampMs: Long,
        title: String,
        titleIndex: Int,
        type: String,
        squareSize: Int
    ): VisualTimedEffect? {
        // Returns before anything is stored when the shape type is unknown, so no blur is added.
        val generatedShapeType = when {
            ObjectEffect.BlurEffect.ShapeType.isCircle(type) -> ObjectEffect.BlurEffect.ShapeType.Circle
            ObjectEffect.BlurEffect.ShapeType.isSquare(type) -> ObjectEffect.BlurEffect.ShapeType.Square
            else -> return null
        }
        val effect = ObjectEffect.BlurEffect(
            parcelUuid,
            startOnTimelineMs,
            effectDurationMs,
            timelineIndex,
            coordinatesParams,
            creationTimestampMs,
            false,
            title,
            titleIndex,
            generatedShapeType,
            maskBitmap,
            squareSize
        )
        // Adding to a set means an equal effect already present is not duplicated. A null value
        // starts a new set.
        val objectsEffectsData = objectsEffectsData.value?.plus(effect) ?: setOf(effect)
        this.objectsEffectsData.value = objectsEffectsData

        val rectParams = RectParams()
        rectParams.setCoordinates(
            coordinatesParams.x,
            coordinatesParams.y,
            coordinatesParams.width,
            coordinatesParams.height,
            coordinatesParams.scale,
            coordinatesParams.rotation,
            transformationMatrix
        )

        // Long times are narrowed to Int. Values above Int.MAX_VALUE (2,147,483,647 ms, about 24.8
        // days) wrap around.
        return createVisualTypedEffect(
            VideoEffectsHelper.createBlurEffect(
                parcelUuid.uuid,
                maskBitmap,
                rectParams,
                squareSize
            ),
            startOnTimelineMs.toInt(),
            effectDurationMs.toInt()
        )
    }

    /**
     * Runs on the IO dispatcher. If the stored bitmap can't be loaded, the mask is redrawn from
     * the saved coordinates at the preferred video size. An unknown shape type gives null.
     */
    internal suspend fun getBlurMaskBitmap(effectParams: SerializableObjectEffectParams.Blur): Bitmap? {
        return withContext(CoroutineDispatcherProvider.IO) {
            try {
                sessionHelper.getBlurMaskBitmap(effectParams.bitmapUri)
            } catch (e: Exception) {
                Log.w(TAG, e)
                val type = when {
                    ObjectEffect.BlurEffect.ShapeType.isCircle(effectParams.type) -> ObjectEffect.BlurEffect.ShapeType.Circle
                    ObjectEffect.BlurEffect.ShapeType.isSquare(effectParams.type) -> ObjectEffect.BlurEffect.ShapeType.Square
                    else -> return@withContext null
                }
                createBlurMaskBitmap(
                    getPreferredVideoSize().width,
                    getPreferredVideoSize().height,
                    effectParams.coordinatesParams,
                    type
                )
            }
        }
    }

    internal fun List<SerializableMusicEffectParams>.toEditorMusicEffect(): List<EditorMusicEffect> {
        return map { musicParams ->
            val equalizer =
                editorEffects.equalizer.firstOrNull {
                    // Unchecked cast. provide() runs for each candidate, and the first filter
                    // graph equal to the saved one is used. The equalizer is null when none
                    // matches.
                    val timedEffect = it as VideoEffectProvider<EqualizerEffect>
                    timedEffect.provide().filterGraph == musicParams.equalizerEffectFilter
                }?.provide()
            with(musicParams) {
                EditorMusicEffect(
                    uuid,
                    sourceUri,
                    effectDurationMs,
                    startOnSourceMs,
                    startOnTimelineMs,
                    volume,
                    timelineIndex,
                    playUri,
                    normalSpeedEffectDurationMs,
                    equalizer,
                    fadeEffect,
                    sourceTitle,
                    sourceDurationMs,
                    null,
                    type,
                    sourceArtist,
                    initialUri
                )

            }
        }
    }

    /**
     * Redraws the mask bitmap from the effect's current coordinates and shape type.
     */
    private fun ObjectEffect.BlurEffect.updateMaskBitmap() {
        drawBlurMask(maskBitmap, coordinatesParams, type)
    }

    /**
     * Only effects whose drawable is a MaskReloader get a reload request and are written back.
     * Anything else in the repository is left unchanged.
     */
    private fun ObjectEffect.BlurEffect.updateInRepository() {
        effectsRepository.findEffect(uuid.uuid)
            ?.takeIf {
                it.drawable is MaskReloader
            }?.also { typedEffect ->
                (typedEffect.drawable as MaskReloader).requestMaskReload()
                effectsRepository.updateEffect(typedEffect)
            }
    }

    /**
     * Compares two lists element by element for every member property of T and stops at the first
     * difference. Lists of different size never match, and two empty lists always match. Uri
     * values count as equal when their last path segments match, so the same file name under
     * different folders is treated as the same.
     */
    private inline fun <reified T : SerializableEffectParams> List<T>.sameAs(other: List<T>): Boolean {
        if (size != other.size) return false

        T::class.memberProperties.forEach { property ->
            forEachIndexed { index, _ ->
                val firstResult = property.get(this[index])
                val secondResult = property.get(other[index])
                val result = if (firstResult is Uri && secondResult is Uri) {
                    firstResult.lastPathSegment == secondResult.lastPathSegment
                } else {
                    firstResult == secondResult
                }

                // Non-local return: this leaves sameAs itself, which works because forEach and
                // forEachIndexed are inline.
                if (!result) return false
            }
        }
        return true
    }

    /**
     * Stops the previous collection first so an earlier request doesn't keep producing thumbnails
     * alongside the new one.
     */
    fun loadThumbs(params: ThumbnailsView.ThumbParams, videoRanges: List<VideoRecordRange>) {
        stopVideoThumbsThread()

        val durationMs = durationHelper.getTotalDuration()
        val thumbParams = ThumbRequestParams(
            ThumbRequestParams.ThumbsConfig(
                params.imageWidth,
                params.imageHeight,
                params.numPerScreen,
                durationMs
            ),
            videoRanges.map {
                // Each source range covers playFromMs to playToMs, both ends included.
                ThumbRequestParams.ThumbVideoRequestParams(
                    it.mediaId,
                    it.sourceUri,
                    (it.playFromMs..it.playToMs),
                    it.rotation
                )
            }
        )

        thumbsCollectorHandler = thumbCollectorsCache.getCollectorHandler(
            TAG,
            thumbsMessageHandler
        )
        // Request parameters are sent before the collect-all command.
        thumbsCollectorHandler?.sendRequestParams(thumbParams)
        thumbsCollectorHandler?.sendCollectAll()
    }

    /**
     * Fixed uses the configured ratio, and ByVideo follows the current video aspect.
     */
    fun getThumbAspect(): Float {
        return when (val provide = thumbAspectProvider.provide()) {
            is ThumbAspect.Fixed -> provide.aspectRatio.aspect
            is ThumbAspect.ByVideo -> getAspectRatio().aspect
        }.toFloat()
    }

    companion object {
        private const val TAG = "EditorViewModel"
    }
}
