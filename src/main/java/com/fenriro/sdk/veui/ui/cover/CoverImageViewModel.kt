/*
 * View model for choosing a video cover. It drives a VideoPlayer attached to a SurfaceHolder for
 * seeking and screenshots, collects thumbnail strips through a cached thumb collector, and tracks
 * an optional external photo. takeCover either reuses the stored photo URI or asks the player for
 * a screenshot, which the session helper saves and which is reported through videoCoverData.
 * Thumbnail metadata and bitmaps come back through VideoThumbsMessageHandler into
 * handleVideoThumbsMeta and handleThumbnails. setup needs export params before the player can seek
 * or take a screenshot, and releaseResources stops thumbnail collection and returns the player to
 * its provider.
 */
package com.fenriro.sdk.veui.ui.cover

import android.content.ContentResolver
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.ParcelUuid
import android.util.Log
import android.view.SurfaceHolder
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.fenriro.sdk.core.data.MediaDataGalleryValidator
import com.fenriro.sdk.core.data.MediaValidationResultType
import com.fenriro.sdk.core.domain.ActionHandler
import com.fenriro.sdk.core.ext.isNullOrEmpty
import com.fenriro.sdk.core.ui.Event
import com.fenriro.sdk.playback.PlaybackError
import com.fenriro.sdk.playback.VideoPlayer
import com.fenriro.sdk.playback.VideoPlayerProvider
import com.fenriro.sdk.ve.thumbs.ThumbCollectorHandler
import com.fenriro.sdk.ve.thumbs.ThumbCollectorThread.ResultVideoThumbsMeta
import com.fenriro.sdk.ve.thumbs.ThumbRequestParams
import com.fenriro.sdk.ve.thumbs.ThumbRequestParams.ThumbsConfig
import com.fenriro.sdk.ve.thumbs.VideoThumbsMessageConsumer
import com.fenriro.sdk.ve.thumbs.VideoThumbsMessageHandler
import com.fenriro.sdk.veui.R
import com.fenriro.sdk.veui.data.EditorConfig
import com.fenriro.sdk.veui.data.EditorSessionHelper
import com.fenriro.sdk.veui.data.ExportParamsHolder
import com.fenriro.sdk.veui.domain.CoverDataState
import com.fenriro.sdk.veui.domain.CoverDataState.Failed
import com.fenriro.sdk.veui.domain.CoverDataState.Progress
import com.fenriro.sdk.veui.domain.CoverDataState.Stopped
import com.fenriro.sdk.veui.domain.CoverDataState.Success
import com.fenriro.sdk.veui.domain.ThumbCollectorsCache
import com.fenriro.sdk.veui.ui.EditorBaseViewModel
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

class CoverImageViewModel(
    private val context: Context,
    val editorConfig: EditorConfig,
    private val sessionHelper: EditorSessionHelper,
    private val exportParamsHolder: ExportParamsHolder,
    private val mediaDataGalleryValidator: MediaDataGalleryValidator,
    private val videoPlayerProvider: VideoPlayerProvider,
    val actionHandler: ActionHandler,
    private val thumbCollectorsCache: ThumbCollectorsCache
) : EditorBaseViewModel(), VideoThumbsMessageConsumer {

    /**
     * Assigned by setThumbParams from the cache, and stopped before each new request and on
     * release.
     */
    private var thumbsCollectorHandler: ThumbCollectorHandler? = null
    private var videoPlayer: VideoPlayer? = null

    /**
     * Starts as Stopped, so observers see an idle state before any cover request.
     */
    private val _videoCoverData = MutableLiveData<Event<CoverDataState>>(Event(CoverDataState.Stopped))

    /**
     * Video cover image data.
     */
    val videoCoverData: LiveData<Event<CoverDataState>>
        get() = _videoCoverData

    /**
     * Uri.EMPTY means no cover photo is held; takeCover treats any other value as a ready cover.
     */
    private val _externalPhotoData = MutableLiveData(Uri.EMPTY)

    /**
     * User's external photo data.
     */
    val externalPhotoData: LiveData<Uri>
        get() = _externalPhotoData

    private val _thumbnailsMetaData = MutableLiveData<ResultVideoThumbsMeta?>()

    /**
     * Video thumbnails collector metadata
     */
    val thumbnailsMetaData: LiveData<ResultVideoThumbsMeta?>
        get() = _thumbnailsMetaData

    /**
     * With replay = 1 and DROP_OLDEST, only the latest bitmap list is kept, so tryEmit never
     * suspends and a late collector still gets the newest batch.
     */
    private val _thumbnailsBitmapData = MutableSharedFlow<List<Bitmap?>>(
        replay = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )

    /**
     * Video thumbnails collector bitmap packages
     */
    val thumbnailsBitmapData: SharedFlow<List<Bitmap?>>
        get() = _thumbnailsBitmapData.asSharedFlow()

    private val thumbsCollectorMessageHandler = VideoThumbsMessageHandler(this)

    private val _playbackError = MutableLiveData<Event<String>>()

    /**
     * Playback error message.
     */
    val playbackError: LiveData<Event<String>>
        get() = _playbackError

    /**
     * Results are published with postValue, which can be called from any thread.
     */
    private val videoPlayerCallback = object : VideoPlayer.Callback {
        override fun onVideoPlaybackError(error: PlaybackError) {
            Log.e(TAG, "Playback error: $error")
            _playbackError.postValue(Event(context.resources.getString(R.string.err_playback)))
        }

        override fun onScreenshotTaken(bmp: Bitmap) {
            // A saved screenshot becomes the external photo and a Success; if saving returns null,
            // Uri.EMPTY is published in both.
            val uri = sessionHelper.saveCoverPicture(bmp) ?: Uri.EMPTY
            _externalPhotoData.postValue(uri)
            _videoCoverData.postValue(Event(Success(uri)))
        }
    }

    var isPhotoFromGallery = false
        private set

    /**
     * Stored by setVideoPosition so that setup can seek back after a new player is acquired;
     * removeExternalPhoto resets it to 0.
     */
    private var currentPositionMs = 0L

    /**
     * Maps each range uuid to the index of its first thumbnail in the flattened list emitted by
     * handleThumbnails.
     */
    private var thumbnailsStartIndices: Map<ParcelUuid, Int> = emptyMap()

    override fun handleVideoThumbsMeta(result: ResultVideoThumbsMeta) {
        // Example: thumbsCount 3, 5, 2 drops the last value to give 3, 5, has running sums 3, 8
        // and gets 0 prepended, giving 0, 3, 8. With a single range, runningReduce of an empty
        // list is empty, so the result is just [0].
        val startIndices =
            listOf(0) + result.videoRangesThumbsMeta.dropLast(1).map { it.thumbsCount }
                .runningReduce { acc, thumbsCount -> acc + thumbsCount }
        thumbnailsStartIndices = result.videoRangesThumbsMeta.map { it.uuid }.zip(startIndices).toMap()
        _thumbnailsMetaData.value = result
    }


    override fun handleThumbnails(data: Map<ParcelUuid, List<Bitmap?>>) {
        // Values are concatenated in the iteration order of the map passed in.
        _thumbnailsBitmapData.tryEmit(data.values.flatten())
    }

    /**
     * Set up the video player instance.
     *
     * @param surfaceHolder needed for setup video player instance.
     */
    fun setup(surfaceHolder: SurfaceHolder) {
        // Without export params there is nothing to play, so setup returns silently.
        val currentExportParams = exportParamsHolder.exportTaskParams ?: return
        // A player that is already prepared is kept, so repeated setup calls do not acquire
        // another instance.
        if (videoPlayer?.isPrepared == true) {
            return
        }

        val player = videoPlayerProvider.getInstance(currentExportParams.videoSize)
        videoPlayer = player
        player.apply {
            // The player is configured only if the provider returned it prepared; otherwise an
            // initializer error is reported, but the instance stays in videoPlayer.
            if (isPrepared) {
                enableObjectEffects(true)
                setCallback(videoPlayerCallback)
                setSurfaceHolder(surfaceHolder)
                setEffects(currentExportParams.effects.toList())
                setVideoRanges(currentExportParams.videoRanges.data, 0)
                // Calls this view model's method rather than the player's, so the last stored
                // position is restored.
                this@CoverImageViewModel.setVideoPosition(currentPositionMs)
            } else {
                _playbackError.value = Event(context.resources.getString(R.string.err_editor_player_initializer))
            }
        }
    }

    /**
     * Update video position.
     *
     * @param positionMs video position in time.
     */
    fun setVideoPosition(positionMs: Long) {
        currentPositionMs = positionMs

        // The player seeks in Int milliseconds. With no player yet, the position is only stored.
        videoPlayer?.seekTo(positionMs.toInt())
    }

    /**
     * Tries to take a screenshot from the video player.
     */
    fun takeCover() {
        // Priority: a held photo (from the gallery or an earlier screenshot) wins, then Failed if
        // there is no player, otherwise Progress until onScreenshotTaken posts Success.
        val externalPhotoData = this._externalPhotoData.value ?: Uri.EMPTY
        if (externalPhotoData != Uri.EMPTY) {
            _videoCoverData.value = Event(Success(externalPhotoData))
            // Setting the same value again re-notifies observers of externalPhotoData.
            this._externalPhotoData.value = externalPhotoData
        } else if (videoPlayer == null) {
            _videoCoverData.value = Event(Failed)
        } else {
            _videoCoverData.value = Event(Progress)
            videoPlayer?.takeScreenshot()
        }
    }

    /**
     * Stop progress of the taking video cover process.
     */
    fun stopCoverProgress() {
        _videoCoverData.value = Event(Stopped)
    }

    /**
     * Handling user selected external photo from the gallery.
     *
     * @param source Photo file path.
     * @return `false` if the selected photo is not a valid file.
     */
    fun onExternalPhotoChosen(
        source: Uri?,
        contentResolver: ContentResolver
    ): Boolean {
        // A null or empty source counts as no choice and returns true, so the caller does not
        // report an invalid file.
        if (source.isNullOrEmpty()) {
            return true
        }

        return if (mediaDataGalleryValidator.getValidationResult(source) != MediaValidationResultType.VALID_FILE) {
            false
        } else {
            isPhotoFromGallery = true
            // The stored URI is the copy that the session helper saves under the cache directory.
            _externalPhotoData.value = sessionHelper.saveExternalFile(source, context.cacheDir, contentResolver)
            true
        }
    }

    /**
     * Clear selection of an external photo.
     */
    fun clearSelectionOfExternalImage() {
        _externalPhotoData.value = Uri.EMPTY
        isPhotoFromGallery = false
    }

    /**
     * Clear selection of an external photo.
     */
    fun removeExternalPhoto() {
        // A gallery photo is kept but a screenshot-derived one is dropped; the position is rewound
        // to 0 in both cases.
        if (!isPhotoFromGallery) {
            _externalPhotoData.value = Uri.EMPTY
        }
        currentPositionMs = 0L
    }

    /**
     * Builds one thumbnail request covering all video ranges. Each thumbnail is the video size
     * divided by imagesCountPerScreen, e.g. 1080x1920 with 4 per screen gives 270x480; 0 would
     * throw ArithmeticException. maxTotalDurationMs sums the range lengths, e.g. 0–4000 and
     * 1000–3000 give 6000.
     */
    fun setThumbParams(
        imagesCountPerScreen: Int
    ) {
        val exportParams = exportParamsHolder.exportTaskParams ?: return
        // Stops any running collection before the handler is replaced.
        stopVideoThumbsThread()

        val requestParams = ThumbRequestParams(
            config = ThumbsConfig(
                width = exportParams.videoSize.width / imagesCountPerScreen,
                height = exportParams.videoSize.height / imagesCountPerScreen,
                numPerScreen = imagesCountPerScreen,
                maxTotalDurationMs = exportParams.videoRanges.data.sumOf { it.playToMs - it.playFromMs }
            ),
            videoRequestParams = exportParams.videoRanges.data.map { videoRange ->
                ThumbRequestParams.ThumbVideoRequestParams(
                    uuid = videoRange.mediaId,
                    sourceUri = videoRange.sourceUri,
                    videoTimeRangeMs = videoRange.playFromMs..videoRange.playToMs,
                    rotation = videoRange.rotation
                )
            })

        // The handler comes from the cache keyed by TAG; results return to this object through
        // thumbsCollectorMessageHandler.
        thumbsCollectorHandler = thumbCollectorsCache.getCollectorHandler(
            TAG, thumbsCollectorMessageHandler
        )
        // Request params are sent before sendCollectAll so that collection uses them.
        thumbsCollectorHandler?.sendRequestParams(requestParams)
        thumbsCollectorHandler?.sendCollectAll()
    }

    /**
     * Clean up the resources.
     *
     * @param surfaceHolder for detach from the video player instance.
     */
    fun releaseResources(surfaceHolder: SurfaceHolder) {
        // After stopping thumbnails and detaching the surface, the player goes back to the
        // provider; nulling it makes the next setup acquire a fresh instance.
        stopVideoThumbsThread()

        videoPlayer?.apply {
            clearSurfaceHolder(surfaceHolder)
            videoPlayerProvider.releaseInstance(this)
        }
        videoPlayer = null
    }

    private fun stopVideoThumbsThread() {
        thumbsCollectorHandler?.stopCollection()
    }

    companion object {
        /**
         * Also used as the key for the thumb collector cache.
         */
        const val TAG = "CoverImageViewModel"
    }
}
