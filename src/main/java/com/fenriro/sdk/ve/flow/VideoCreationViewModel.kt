/*
 * ViewModel for the video creation flow: it imports gallery media, turning valid pictures into
 * videos, switches and clears drafts, and starts or stops export. Import runs as a single
 * replaceable coroutine in videoImportJob. It reads videoImportSources and reports its progress
 * through the _videoImportProcess event stream. Draft and session changes call DraftManager,
 * SessionManager, the effects repository, the thumbnail cache and the player, in a set order.
 * Content observers are registered in init and unregistered in onCleared, so each instance must be
 * cleared to release them.
 */
package com.fenriro.sdk.ve.flow

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope

import com.fenriro.sdk.token.storage.CoroutineDispatcherProvider
import com.fenriro.sdk.core.SDKCompatibilityDetector
import com.fenriro.sdk.core.SupportedMediaResourceType
import com.fenriro.sdk.core.data.AudioTrackHolder
import com.fenriro.sdk.core.data.Draft
import com.fenriro.sdk.core.data.DraftManager
import com.fenriro.sdk.core.data.ExternalApiServiceInitializer
import com.fenriro.sdk.core.data.MediaDataGalleryValidator
import com.fenriro.sdk.core.data.MediaValidationResultType
import com.fenriro.sdk.core.data.TrackData
import com.fenriro.sdk.core.domain.ImageToVideoMaker
import com.fenriro.sdk.core.media.VideoDetails
import com.fenriro.sdk.core.ui.ContentFeatureProvider
import com.fenriro.sdk.core.ui.Event
import com.fenriro.sdk.core.ui.alert.ConfirmationDialogProvider
import com.fenriro.sdk.core.ui.ext.deleteDir
import com.fenriro.sdk.core.ui.ext.deleteIf
import com.fenriro.sdk.core.ui.ext.nonNull
import com.fenriro.sdk.export.data.DefaultPublishManager
import com.fenriro.sdk.export.data.ExportFlowManager
import com.fenriro.sdk.export.data.ExportResult
import com.fenriro.sdk.export.data.ExportStopReason
import com.fenriro.sdk.export.data.ForegroundExportFlowManager
import com.fenriro.sdk.export.data.PublishManager
import com.fenriro.sdk.playback.VideoPlayerProvider
import com.fenriro.sdk.token.storage.license.FenriroLicenseManager
import com.fenriro.sdk.ve.domain.EntryPoint
import com.fenriro.sdk.ve.domain.VideoRangeList
import com.fenriro.sdk.ve.domain.VideoRecordRange
import com.fenriro.sdk.ve.domain.createVideoRecordRangeWithImageSource
import com.fenriro.sdk.ve.ext.VideoEditorUtils
import com.fenriro.sdk.ve.flow.mediacontent.MediaContentObserver
import com.fenriro.sdk.ve.flow.session.SessionManager
import com.fenriro.sdk.veui.data.EditorConfig
import com.fenriro.sdk.veui.data.EditorSessionHelper
import com.fenriro.sdk.veui.data.ExportParamsHolder
import com.fenriro.sdk.veui.data.MusicEditorLauncher
import com.fenriro.sdk.veui.data.NoSpaceLeftException
import com.fenriro.sdk.veui.domain.CoverProvider
import com.fenriro.sdk.veui.domain.EditorArgs
import com.fenriro.sdk.veui.domain.EffectsRepository
import com.fenriro.sdk.veui.domain.ThumbCollectorsCache
import com.fenriro.sdk.veui.ui.EditorBaseViewModel
import com.fenriro.sdk.veui.ui.loading.LoadingDialogProvider

import java.util.concurrent.atomic.AtomicInteger

import kotlin.math.roundToInt

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

internal class VideoCreationViewModel(
    private val context: Context,
    private val mediaContentObserver: MediaContentObserver,
    val editorConfig: EditorConfig,
    val coverProvider: CoverProvider,
    val exportParamsHolder: ExportParamsHolder,
    val musicEditorLauncher: MusicEditorLauncher,
    private val exportFlowManager: ExportFlowManager,
    private val effectsRepository: EffectsRepository,
    private val sessionHelper: EditorSessionHelper,
    private val sdkCompatibilityDetector: SDKCompatibilityDetector,
    private val cameraAudioTrackHolder: AudioTrackHolder,
    private val videoValidator: MediaDataGalleryValidator,
    private val imageValidator: MediaDataGalleryValidator,
    publishManager: PublishManager,
    val confirmationDialogProvider: ConfirmationDialogProvider,
    val loadingDialogProvider: LoadingDialogProvider,
    val draftManager: DraftManager,
    val draftsContentProvider: ContentFeatureProvider<Draft, FragmentActivity>,
    val sessionManager: SessionManager,
    private val imageToVideoMaker: ImageToVideoMaker,
    private val thumbCollectorsCache: ThumbCollectorsCache,
    private val videoPlayerProvider: VideoPlayerProvider,
    private val externalDraftInterceptor: ExternalDraftInterceptor,
    private val captionsApiServiceInitializer: ExternalApiServiceInitializer
) : EditorBaseViewModel() {

    /**
     * Assigned in init as a mediator that copies each value of exportFlowManager.resultData.
     */
    val exportResultData: LiveData<ExportResult>

    /**
     * Set by each processSelectedResources call. The import coroutine reads this property, not its
     * argument, both for its sources and as the denominator of its progress percentage.
     */
    var videoImportSources: List<Uri> = emptyList()
        private set

    /**
     * Holds the most recent import coroutine; it is cancelled when a new import starts, by
     * cancelVideoImportProcess and by onStop during import.
     */
    private var videoImportJob: Job? = null

    val provideExportInBackground = exportFlowManager.provideExportInBackground
    /**
     * Computed once at construction: true for any injected PublishManager other than
     * DefaultPublishManager.
     */
    val shouldPublishVideo = publishManager !is DefaultPublishManager

    val openEditorEventData: MutableLiveData<Event<EditorArgs>> = MutableLiveData()

    /**
     * Read from the license on every access, not cached.
     */
    val supportsPip: Boolean
        get() = FenriroLicenseManager.license.supportsPip

    /**
     * The import coroutine posts here with postValue from IO threads, while
     * cancelVideoImportProcess assigns value directly, so that method must run on the main thread.
     */
    private val _videoImportProcess: MutableLiveData<Event<VideoImportProcess>> = MutableLiveData()
    val videoImportProcess: LiveData<Event<VideoImportProcess>>
        get() = _videoImportProcess

    init {
        mediaContentObserver.registerContentObservers()
        exportResultData = MediatorLiveData<ExportResult>().nonNull().apply {
            addSource(exportFlowManager.resultData) { value = it }
        }
    }

    /**
     * Captions initialization receives the extras only when the license supports closed captions;
     * otherwise this does nothing.
     */
    fun onCreate(extras: Bundle) {
        if (FenriroLicenseManager.license.supportsClosedCaptions) {
            captionsApiServiceInitializer.initialize(extras)
        }
    }

    override fun onCleared() {
        super.onCleared()
        mediaContentObserver.unregisterContentObservers()
    }

    fun supportsEditor() = sdkCompatibilityDetector.supportsEditor()

    /**
     * Requires exportParamsHolder.exportTaskParams to be set beforehand, or error() throws
     * IllegalStateException. The thumbnail cache is cleared before export, and the player is
     * cleared with true only when the export reports that it has started.
     */
    fun exportData(additionalExportData: Parcelable?) {
        val exportParams = exportParamsHolder.exportTaskParams ?: error("Export params is null")
        exportParams.additionalExportData = additionalExportData

        thumbCollectorsCache.clearCache()

        exportParams.doOnStart = {
            videoPlayerProvider.clear(true)
        }
        exportFlowManager.startExport(exportParams)
    }

    fun stopExport(reason: ExportStopReason) {
        exportFlowManager.stopExport(reason)
    }

    fun saveEditorSession(videoRanges: List<VideoRecordRange>) {
        sessionHelper.saveEditorSession(videoRanges)
    }

    /**
     * Uris for which createVideoRecordRange returns null are dropped, so the result can be shorter
     * than the input. The session is cleared with a null track, so every audio file is deleted,
     * and a new empty draft then becomes current.
     */
    fun preparePredefinedRecords(videos: Array<Uri>, entryPoint: EntryPoint): List<VideoRecordRange> {
        val recordRanges = videos.mapNotNull {
            VideoEditorUtils.createVideoRecordRange(
                sourceUri = it,
                context = context,
                pipApplied = false,
            )
        }

        clearCurrentSession(null)
        // A fresh draft becomes current for the predefined records; the emptied one is dropped.
        draftManager.setCurrentDraft(draftManager.addNewDraft(), cleanPreviousIfEmpty = true)
        sessionManager.saveEntryPoint(entryPoint)
        return recordRanges
    }

    fun resetEffectRepository() {
        effectsRepository.reset()
    }

    fun addCameraTrackToMusicEffects(videos: List<VideoDetails>, trackData: TrackData?) {
        sessionManager.addCameraTrackToMusicEffects(videos, trackData)
    }

    fun addTrimmedCameraTrackToMusicEffects(
        recordRanges: List<VideoRecordRange>,
        audioTrackData: TrackData?
    ) {
        sessionManager.addTrimmedCameraTrackToMusicEffects(recordRanges, audioTrackData)
    }

    fun clearMovies() {
        sessionHelper.clearMovies()
    }

    /**
     * Source uris and image uris are interleaved per range: a video range followed by a range
     * built from an image gives [video, imageRangeSource, image].
     */
    fun getListOfMedias(listOfVideoRecords: List<VideoRecordRange>): List<Uri> {
        val list = mutableListOf<Uri>()
        for (range in listOfVideoRecords) {
            list.add(range.sourceUri)
            range.imageSourceUri?.let { list.add(it) }
        }

        return list
    }

    fun processSelectedResources(uris: List<Uri>) {
        videoImportSources = uris

        // Cancelling here keeps at most one import running, so an older import cannot post a late
        // Success for a previous selection.
        videoImportJob?.cancel()
        // Any exception escaping the job, including NoSpaceLeftException, is posted as a
        // non-cancelled Failure. Cancellation does not reach the handler, so a cancelled import
        // posts nothing from here.
        videoImportJob = viewModelScope.launch(
            context = CoroutineDispatcherProvider.IO +
                    CoroutineExceptionHandler { _, throwable ->
                        _videoImportProcess.postValue(
                            Event(VideoImportProcess.Failure(throwable, isCancelled = false))
                        )
                    }
        ) {
            // The type comes from the content resolver's MIME type. Anything not starting with
            // "image/", including a null type, is treated as VIDEO.
            val fileTypes = videoImportSources.associateWith { uri ->
                if (context.contentResolver.getType(uri)?.startsWith("image/") == true) {
                    SupportedMediaResourceType.PICTURE
                } else {
                    SupportedMediaResourceType.VIDEO
                }
            }
            // Progress events are posted only when at least one picture is present, because only
            // pictures need the slow image-to-video conversion.
            val showLoading = fileTypes.containsValue(SupportedMediaResourceType.PICTURE)

            val videoRecords = coroutineScope {
                // Only pictures count toward the space estimate, since each becomes a generated
                // slideshow clip. For example, 3 pictures and 2 videos require 3 ×
                // slideShowSourceVideoDurationMs, and the videos add 0.
                val videoDurationMs = videoImportSources.sumOf {
                    when (fileTypes.getValue(it)) {
                        SupportedMediaResourceType.PICTURE -> {
                            editorConfig.slideShowSourceVideoDurationMs
                        }
                        else -> 0L
                    }
                }

                // The space check runs before any conversion starts, so no partial output is
                // written when space is short.
                if (!sessionHelper.hasEnoughSpace(videoDurationMs)) {
                    throw NoSpaceLeftException()
                }

                val videoRecordsCount = AtomicInteger(0)
                // Each uri is validated and converted in its own async. awaitAll returns the
                // results in the input order, not the order in which they finish.
                val deferredVideoRecords = videoImportSources.map { uri ->
                    async(CoroutineDispatcherProvider.IO) {
                        // An invalid file, or a picture whose conversion returns null, yields
                        // null. Such entries are filtered out before Success, so they are skipped
                        // silently.
                        val videoRecord = when (fileTypes.getValue(uri)) {
                            SupportedMediaResourceType.PICTURE -> {
                                if (imageValidator.getValidationResult(uri) == MediaValidationResultType.VALID_FILE) {
                                    val videoDetails = imageToVideoMaker.createFromUri(uri)
                                    if (videoDetails != null) {
                                        createVideoRecordRangeWithImageSource(videoDetails, uri)
                                    } else null
                                } else null
                            }
                            SupportedMediaResourceType.VIDEO -> {
                                if (videoValidator.getValidationResult(uri) == MediaValidationResultType.VALID_FILE) {
                                    VideoEditorUtils.createVideoRecordRange(
                                        sourceUri = uri,
                                        context = context,
                                        pipApplied = false,
                                    )
                                } else null
                            }
                            else -> {
                                null
                            }
                        }

                        // The counter is atomic because the asyncs finish concurrently on IO
                        // threads. It counts every finished item, valid or not: 1 of 3 gives
                        // 33.33, which rounds to 33, and 3 of 4 gives 75.
                        val finishedCount = videoRecordsCount.incrementAndGet()
                        if (showLoading) {
                            _videoImportProcess.postValue(
                                Event(
                                    VideoImportProcess.InProgress(
                                        (finishedCount.toFloat() / videoImportSources.size * 100).roundToInt()
                                    )
                                )
                            )
                        }

                        videoRecord
                    }
                }

                // Inside coroutineScope, a failure in one async cancels the others and rethrows to
                // the outer handler, which posts Failure.
                deferredVideoRecords.awaitAll()
            }

            // Success is posted only after every item has finished. Its list may be empty if no
            // file was valid.
            _videoImportProcess.postValue(
                Event(VideoImportProcess.Success(VideoRangeList(videoRecords.filterNotNull())))
            )
        }
    }

    /**
     * Both the job and any in-flight image conversion are stopped. The posted Failure has no
     * cause; cancelPressed is true for a user cancel and false when called from onStop.
     */
    fun cancelVideoImportProcess(cancelPressed: Boolean) {
        videoImportJob?.cancel()
        imageToVideoMaker.cancelCreateVideo()
        _videoImportProcess.value = Event(
            VideoImportProcess.Failure(isCancelled = cancelPressed)
        )
    }

    fun refreshExportFlow() {
        exportFlowManager.setInactive()
    }

    /**
     * Returns without changing anything if the selected draft's directory is missing. The player,
     * effects and previous draft are reset before the current draft is replaced, so nothing from
     * the old draft remains loaded.
     */
    fun setCurrentDraft(selectedDraft: Draft) {
        if (!selectedDraft.dir.exists()) {
            return
        }

        videoPlayerProvider.clear(false)

        effectsRepository.reset()

        draftManager.resetPreviousDraft()

        val currentDraftHolder = draftManager.current.value

        // The current draft is a copy of another draft; drop it unless it is the selected one
        val currentDraft = currentDraftHolder
        // A current draft with a parent is a working copy of another draft. It is deleted unless
        // it is the selected one, so copies do not accumulate when switching drafts.
        if (currentDraft.parent != null && !currentDraft.sameAs(selectedDraft)) {
            draftManager.delete(currentDraft)
        }

        // The selected draft itself is not made current; a copy of it is, and the session is then
        // loaded from that copy with isExport = true.
        val newCurrentDraft = draftManager.copy(selectedDraft)
        draftManager.setCurrentDraft(newCurrentDraft, cleanPreviousIfEmpty = true)

        updateSessionEntryPoint()
        loadLastSession(isExport = true)
    }

    fun restoreSession() {
        loadLastSession(isExport = false)
    }

    /**
     * Movie, camera and slideshow files are deleted. In the audio directory, only the file whose
     * file uri equals audioTrack.localUri survives, so with a null track every audio file is
     * deleted.
     */
    fun clearCurrentSession(audioTrack: TrackData?) {
        val draft = draftManager.getStorageProvider()
        draft.moviesDir.deleteDir()
        draft.audioDir.listFiles()?.deleteIf { file -> Uri.fromFile(file) != audioTrack?.localUri }
        draft.cameraDir.deleteDir()
        draft.slideshowDir.deleteDir()
        cameraAudioTrackHolder.audioTrack = null
        with(draftManager.current.value) {
            // Clearing parent means that setCurrentDraft no longer treats this draft as a
            // disposable copy.
            if (parent != null) {
                draftManager.update(copy(parent = null))
            }
        }

        thumbCollectorsCache.clearCache()
        videoPlayerProvider.clear(false)
        sessionManager.saveEntryPoint(EntryPoint.DEFAULT)
    }

    fun isDraftsMode() =
        sessionManager.isDraftsMode()

    /**
     * The current draft is removed by equality: with drafts [A, B] and current A, the result is
     * [B] and this is true; with only [A], it is false.
     */
    val hasDrafts: Boolean
        get() {
            val allDrafts = draftManager.allDrafts.value - draftManager.current.value

            return allDrafts.isNotEmpty()
        }

    fun clearThumbCollectorsCache() {
        thumbCollectorsCache.clearCache()
    }

    /**
     * Returns true only for a Success result when the manager is a ForegroundExportFlowManager
     * whose shouldClearSessionOnFinish is true. The smart cast works because exportFlowManager is
     * a private val.
     */
    fun forceFinishAfterExport(result: ExportResult): Boolean {
        return when {
            result !is ExportResult.Success -> false
            exportFlowManager is ForegroundExportFlowManager -> exportFlowManager.shouldClearSessionOnFinish
            else -> false
        }
    }

    private fun loadLastSession(isExport: Boolean) =
        sessionManager.loadLastSession(isExport)

    /**
     * Leaving the screen during import cancels it as a non-user cancel, so the Failure carries
     * isCancelled = false.
     */
    fun onStop(viewState: VideoCreationActivity.ViewState) {
        if (viewState is VideoCreationActivity.ViewState.ImportVideo) {
            cancelVideoImportProcess(false)
        }
    }

    /**
     * The interceptor call runs in viewModelScope, so it is cancelled if the ViewModel is cleared
     * first.
     */
    fun exportDraft(
        activity: VideoCreationActivity,
        draft: Draft
    ) = with(externalDraftInterceptor) {
        viewModelScope.launch {
            onDraftSaved(activity, draft)
        }
    }

    /**
     * Unlike clearCurrentSession, this deletes no files from the draft directories; it only resets
     * in-memory state and the entry point.
     */
    fun discardLastSessionAndCreateNew() {
        viewModelScope.launch {
            effectsRepository.reset()
            draftManager.resetPreviousDraft()
            cameraAudioTrackHolder.audioTrack = null
            thumbCollectorsCache.clearCache()
            videoPlayerProvider.clear(false)
            sessionManager.saveEntryPoint(EntryPoint.DEFAULT)
        }
    }

    fun updateSessionEntryPoint() {
        viewModelScope.launch {
            sessionManager.updateEntryPoint()
        }
    }

    /**
     * recentMusicTrack reads the same holder. clearCurrentSession and
     * discardLastSessionAndCreateNew both reset it to null.
     */
    fun setActiveAudioTrack(audioTrack: TrackData?) {
        viewModelScope.launch {
            cameraAudioTrackHolder.audioTrack = audioTrack
        }
    }

    val recentMusicTrack: TrackData?
        get() = cameraAudioTrackHolder.audioTrack

    /**
     * InProgress carries a percentage from 0 to 100. Failure has a null cause when it comes from
     * cancelVideoImportProcess, and a throwable when the import job failed.
     */
    sealed class VideoImportProcess {
        data class InProgress(val progress: Int = 0) : VideoImportProcess()
        data class Success(val videoRangeList: VideoRangeList) : VideoImportProcess()
        data class Failure(val cause: Throwable? = null, val isCancelled: Boolean) :
            VideoImportProcess()
    }

    sealed class DraftExportProcess {
        object InProgress : DraftExportProcess()
        object Success : DraftExportProcess()
        data class Failure(val cause: Throwable) : DraftExportProcess()
    }

    companion object {
        private const val TAG = "VideoCreationViewModel"
    }
}
