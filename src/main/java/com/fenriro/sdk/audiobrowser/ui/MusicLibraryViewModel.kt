/*
 * Drives a music library screen: it loads categories, subcategories and tracks through a
 * TrackLoader on the IO dispatcher, publishes them as LiveData from viewModelScope, plays tracks
 * through AudioPlayer and downloads the chosen one through SdkDownloadManager. Category,
 * subcategory and track loads share one job slot, so starting any of them cancels the one still
 * running. Navigation actions and some track actions are pushed onto a history list.
 * proceedTryAgain replays the last entry once the connection flow reports a connection again.
 * One-shot screen events go out as Event-wrapped MusicLibraryAction values.
 */
package com.fenriro.sdk.audiobrowser.ui

import android.os.Parcelable
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.fenriro.sdk.audiobrowser.data.BrowserTrackData
import com.fenriro.sdk.audiobrowser.data.ConnectionManager
import com.fenriro.sdk.audiobrowser.data.LoadingStatus
import com.fenriro.sdk.audiobrowser.data.SdkDownloadManager
import com.fenriro.sdk.audiobrowser.data.TrackLoadingException
import com.fenriro.sdk.audiobrowser.data.isConnected
import com.fenriro.sdk.audiobrowser.domain.DurationTrackData
import com.fenriro.sdk.audiobrowser.domain.TrackCategory
import com.fenriro.sdk.audiobrowser.domain.TrackLoader
import com.fenriro.sdk.audiobrowser.ext.downloadTrackInternal
import com.fenriro.sdk.audiobrowser.ui.musiclibrary.FeaturedAdapter
import com.fenriro.sdk.core.data.AudioPlayer
import com.fenriro.sdk.core.data.DurationFormatter
import com.fenriro.sdk.core.data.TrackDataValidator
import com.fenriro.sdk.core.ext.replaceWith
import com.fenriro.sdk.core.ui.Event
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.parcelize.Parcelize
import kotlin.math.min

/**
 * durationFormatter and trackDataValidator are not used inside this class and are exposed for its
 * callers.
 */
class MusicLibraryViewModel(
    private val remoteTrackLoader: TrackLoader,
    private val audioPlayer: AudioPlayer,
    private val sdkDownloadManager: SdkDownloadManager,
    private val connectionManager: ConnectionManager,
    val durationFormatter: DurationFormatter,
    val trackDataValidator: TrackDataValidator,
) : ViewModel() {

    /**
     * Only one download runs at a time, because downloadTrackInternal cancels this job before
     * replacing it.
     */
    private var downloadTrackJob: Job? = null
    /**
     * Collects connection changes into hasConnection for the lifetime of viewModelScope, which
     * cancels it when the ViewModel is cleared.
     */
    private val connectionStateUpdateJob: Job
    /**
     * Shared by loadCategories, loadSubcategories and loadTracks; each cancels whatever is here
     * before storing its own job.
     */
    private var loadTracksJob: Job? = null

    // Main Music Library actions history
    private var musicLibraryActionHistory: MutableList<MusicLibraryAction> = mutableListOf()

    // Main Music Library actions
    private val _musicLibraryAction = MutableLiveData<Event<MusicLibraryAction>>()
    /**
     * Actions reach the screen here through handleAction or the download and error paths;
     * ApplyTrack and MusicLibraryError are emitted without entering the history.
     */
    val musicLibraryAction: LiveData<Event<MusicLibraryAction>> get() = _musicLibraryAction

    /**
     * Section titles for the featured screen; generateFeaturedItems reads indexes 0 and 1, so it
     * needs at least two entries.
     */
    private val featuredHeaders = mutableListOf<String>()
    private val _musicLibraryCategories = MutableLiveData<List<TrackCategory>>()
    private val _musicLibrarySubcategories = MutableLiveData<List<TrackCategory>>()
    private val _musicLibraryTracks = MutableLiveData<List<BrowserTrackData.Track>>()
    private val _musicLibraryProgressState = MutableLiveData<MusicLibraryPlaceholderState>()
    /**
     * Playback progress of selectedTrack in whole percent, 0 until the first position update.
     */
    private val _selectedTrackCurrentPosition = MutableLiveData(0)

    /**
     * Category whose tracks are shown; getMoreTracks pages through it and its title goes with each
     * download.
     */
    private var currentCollection: TrackCategory? = null
    /**
     * Track that a retry acts on, set by togglePlayback's lookup or by an offline onTrackSelected
     * and cleared by stopPlayback.
     */
    internal var selectedTrack: BrowserTrackData.Track? = null
    /**
     * True from a successful download until setTrackProceeded; while set, onTrackSelected ignores
     * new selections.
     */
    internal var isProceedingTrack: Boolean = false
    /**
     * Assumed connected until the connection flow first emits.
     */
    var hasConnection = true
    internal val _musicLibraryNoConnectionState = MutableLiveData(false)
    private val _musicLibraryFeaturedData =
        MutableLiveData<List<FeaturedAdapter.FeaturedItem>>()

    val musicLibraryCategories: LiveData<List<TrackCategory>> get() = _musicLibraryCategories
    val musicLibrarySubcategories: LiveData<List<TrackCategory>> get() = _musicLibrarySubcategories
    val musicLibraryTracks: LiveData<List<BrowserTrackData.Track>> get() = _musicLibraryTracks
    val musicLibraryProgressState: LiveData<MusicLibraryPlaceholderState>
        get() = _musicLibraryProgressState
    val selectedTrackCurrentPosition: LiveData<Int> get() = _selectedTrackCurrentPosition
    val musicLibraryNoConnectionState: LiveData<Boolean> get() = _musicLibraryNoConnectionState
    internal val musicLibraryFeaturedData: LiveData<List<FeaturedAdapter.FeaturedItem>> get() = _musicLibraryFeaturedData

    /**
     * Listening starts here and stops in onCleared, so the two manager calls stay paired over the
     * ViewModel's life.
     */
    init {
        connectionManager.startListenConnectionChanges()
        connectionStateUpdateJob = connectionManager.hasConnection
            .onEach { connectionStatus ->
                hasConnection = connectionStatus.isConnected()
            }
            .launchIn(viewModelScope)
    }

    /**
     * Each position the player reports is turned into a percentage of selectedTrack's duration.
     */
    fun startListeningPlaybackProgress() {
        audioPlayer.setPositionUpdateListener { progress ->
            _selectedTrackCurrentPosition.value = getPlaybackDurationInPercents(progress)
        }
    }

    override fun onCleared() {
        super.onCleared()
        connectionManager.stopListenConnectionChanges()
    }

    /**
     * Example: position 30000 ms of a 120000 ms track gives 30000 / 120000 * 100 = 25; the Float
     * result is truncated, so 59.9 becomes 59, and with no selected track the result is 0.
     */
    private fun getPlaybackDurationInPercents(currentPosition: Long): Int = selectedTrack?.let {
        (currentPosition.toFloat() / it.durationTrackData.durationMs * 100).toInt()
    } ?: 0

    /**
     * Builds the featured sections at once when categories are already loaded; otherwise it starts
     * a load, and loadCategories builds them on success. OpenFeatured is recorded without an
     * event, so a retry reloads all collections.
     */
    fun getFeaturedData(headers: List<String>) {
        featuredHeaders.replaceWith(headers)
        musicLibraryCategories.value?.let {
            generateFeaturedItems(it)
        } ?: getAllCollections()
        musicLibraryActionHistory.add(MusicLibraryAction.OpenFeatured)
    }

    /**
     * Both sections are cut from the start of the same list: with 10 categories the collections
     * section gets the first 6 and the genres section the first 8; with 3 categories both get all
     * 3.
     */
    private fun generateFeaturedItems(collectionsList: List<TrackCategory>) {
        val featuredItems = mutableListOf<FeaturedAdapter.FeaturedItem>()

        // An empty list starts a new load unless one is already running, but the two sections
        // below are still published, empty, for now.
        if (collectionsList.isEmpty() && loadTracksJob?.isActive != true) {
            getAllCollections()
        }

        // Collections favorites
        featuredItems += FeaturedAdapter.FeaturedItem(
            FeaturedAdapter.FeatureCategory.COLLECTIONS,
            featuredHeaders[0],
            collectionsList.subList(0, min(COLLECTIONS_FEATURED_COUNT, collectionsList.size))
        )

        // Genres favorites
        featuredItems += FeaturedAdapter.FeaturedItem(
            FeaturedAdapter.FeatureCategory.GENRES,
            featuredHeaders[1],
            collectionsList.subList(0, min(GENRES_FEATURED_COUNT, collectionsList.size))
        )
        _musicLibraryFeaturedData.value = featuredItems
    }

    /**
     * Unfiltered category load; on success it also refreshes the featured sections.
     */
    fun getAllCollections() {
        loadCategories(filter = "", trackLoader = remoteTrackLoader)
    }

    /**
     * Old subcategories are cleared first, so the previous category's list is not shown while the
     * new one loads.
     */
    fun getCollection(category: TrackCategory) {
        _musicLibrarySubcategories.value = emptyList()
        loadSubcategories(category, "", remoteTrackLoader)
    }

    /**
     * LoadingFirstData marks the first page; loadTracks moves the state to LoadMore when the load
     * ends.
     */
    fun getTracks(trackCategory: TrackCategory) {
        _musicLibraryProgressState.value =
            MusicLibraryPlaceholderState.LoadingFirstData
        loadTracks(filter = "", trackLoader = remoteTrackLoader, category = trackCategory)
    }

    /**
     * The next page starts at the number of tracks already published, e.g. offset 20 after 20
     * tracks. With no track list published, nothing loads, but the Loading state and the history
     * entry remain. The entry is added on every call, which is why proceedTryAgain pops it before
     * calling here again.
     */
    fun getMoreTracks() {
        musicLibraryActionHistory.add(MusicLibraryAction.LoadMoreTracks)
        _musicLibraryProgressState.value = MusicLibraryPlaceholderState.Loading
        musicLibraryTracks.value?.let {
            loadTracks(
                filter = "",
                trackLoader = remoteTrackLoader,
                offset = it.size,
                category = currentCollection
            )
        }
    }

    /**
     * Runs the same unfiltered category load as getAllCollections.
     */
    fun getAllGenres() {
        loadCategories(filter = "", trackLoader = remoteTrackLoader)
    }

    /**
     * This coroutine is not stored in loadTracksJob, so other loads don't cancel it; only the
     * track load it starts joins the shared slot.
     */
    fun getGenreTracks(category: TrackCategory) {
        _musicLibraryProgressState.value =
            MusicLibraryPlaceholderState.LoadingFirstData

        viewModelScope.launch {
            getGenreTracksInternal(category)
        }
    }

    /**
     * Resolves a genre to its first category, makes that the current collection and loads its
     * tracks. A failure or an empty success leaves the tracks untouched and only sets the
     * placeholder to LoadMore, since proceedLoadingError reacts only to Error.
     */
    private suspend fun getGenreTracksInternal(category: TrackCategory) {
        val result = loadCategoryInternal(category, "", remoteTrackLoader)
        if (result is LoadingStatus.Success && result.trackList.isNotEmpty()) {
            // Items of a category result are cast to Category, so any other kind throws
            // ClassCastException.
            currentCollection = (result.trackList[0] as BrowserTrackData.Category).trackCategory
            loadTracks(filter = "", category = currentCollection, trackLoader = remoteTrackLoader)
        } else {
            proceedLoadingError(result)
            _musicLibraryProgressState.value =
                MusicLibraryPlaceholderState.LoadMore
        }
    }

    /**
     * Cancels any running category or track load, then publishes the result's categories; failures
     * go to proceedLoadingError.
     */
    private fun loadSubcategories(
        category: TrackCategory? = null,
        filter: String,
        trackLoader: TrackLoader,
    ) {
        loadTracksJob?.cancel()
        loadTracksJob = viewModelScope.launch {
            val result = loadCategoryInternal(category, filter, trackLoader)
            if (result is LoadingStatus.Success) {
                _musicLibrarySubcategories.value = result.trackList
                    .map { lib -> (lib as BrowserTrackData.Category).trackCategory }
            } else {
                proceedLoadingError(result)
            }
        }
    }

    private fun loadCategories(
        category: TrackCategory? = null,
        filter: String,
        trackLoader: TrackLoader,
    ) {
        loadTracksJob?.cancel()
        loadTracksJob = viewModelScope.launch {
            val result = loadCategoryInternal(category, filter, trackLoader)
            if (result is LoadingStatus.Success) {
                val categories: List<TrackCategory> = result.trackList
                    .map { lib -> (lib as BrowserTrackData.Category).trackCategory }
                _musicLibraryCategories.value = categories
                // Featured sections are rebuilt after every successful category load, including
                // those started by getAllGenres.
                generateFeaturedItems(categories)
            } else {
                proceedLoadingError(result)
            }
        }
    }

    /**
     * Moves the loader call onto the IO dispatcher and returns its result to the calling
     * viewModelScope coroutine, where the LiveData values are set. The inner call, with arguments
     * reordered, resolves to the function of that name taking the loader first.
     */
    private suspend fun loadCategoryInternal(
        category: TrackCategory?,
        filter: String,
        trackLoader: TrackLoader
    ) = withContext(Dispatchers.IO) {
        loadCategoryInternal(trackLoader, category, filter)
    }

    /**
     * The placeholder ends as LoadMore whether the load succeeds or fails, but not when the job is
     * cancelled, because cancellation ends the coroutine at withContext before that line runs.
     */
    private fun loadTracks(
        filter: String,
        category: TrackCategory? = null,
        trackLoader: TrackLoader,
        offset: Int = 0,
        limit: Int = 0,
    ) {
        loadTracksJob?.cancel()
        loadTracksJob = viewModelScope.launch {
            val result = loadTracksInternal(category, filter, trackLoader, offset, limit)
            if (result is LoadingStatus.Success) {
                // The published list is replaced by the result, not appended to.
                _musicLibraryTracks.value = result.trackList
                    .map { lib -> lib as BrowserTrackData.Track }
            } else {
                proceedLoadingError(result)
            }
            _musicLibraryProgressState.value =
                MusicLibraryPlaceholderState.LoadMore
        }
    }

    private suspend fun loadTracksInternal(
        category: TrackCategory?,
        filter: String,
        trackLoader: TrackLoader,
        offset: Int,
        limit: Int
    ) = withContext(Dispatchers.IO) {
        // The ViewModel itself is passed to the loader function.
        loadTracksInternal(trackLoader, category, filter, offset, limit, this@MusicLibraryViewModel)
    }

    fun openAllCategories() {
        handleAction(MusicLibraryAction.OpenAllCategories)
    }

    fun openAllGenres() {
        handleAction(MusicLibraryAction.OpenAllGenres)
    }

    /**
     * Reopening the same category keeps its loaded tracks; a different one clears them and becomes
     * the current collection. Categories with subcategories open the category list, others the
     * track list.
     */
    fun openCategory(category: TrackCategory) {
        if (category != currentCollection) {
            _musicLibraryTracks.value = listOf()
            currentCollection = category
        }
        if (category.hasSubCategories) {
            handleAction(MusicLibraryAction.OpenCategory(category))
        } else {
            handleAction(MusicLibraryAction.OpenTracks(category))
        }
    }

    fun openGenre(category: TrackCategory) {
        // Always cleared. For a genre with subcategories currentCollection is left as it is here,
        // because getGenreTracks sets it once the genre's category is known.
        _musicLibraryTracks.value = listOf()
        if (category.hasSubCategories) {
            handleAction(MusicLibraryAction.OpenGenre(category))
        } else {
            currentCollection = category
            handleAction(MusicLibraryAction.OpenTracks(category))
        }
    }

    /**
     * selectedTrack is looked up by id in the published list, so it is null when the track isn't
     * listed. A playing track is paused and the player reset; otherwise only the matching id is
     * marked playing and playback starts at 0. Offline, TrackPlay is recorded for proceedTryAgain
     * without emitting an action.
     */
    fun togglePlayback(data: BrowserTrackData.Track) {
        selectedTrack = musicLibraryTracks.value?.find { it.durationTrackData.id == data.durationTrackData.id }
        if (data.isPlaying) {
            // Pause
            _musicLibraryTracks.value = musicLibraryTracks.value?.map { it.copy(isPlaying = false) }
            audioPlayer.pause()
            audioPlayer.reset()
        } else {
            if (hasConnection) {
                // Start playback
                _musicLibraryTracks.value = musicLibraryTracks.value?.map {
                    it.copy(isPlaying = it.durationTrackData.id == data.durationTrackData.id)
                }
                audioPlayer.prepareTrack(data.durationTrackData.uri)
                audioPlayer.play(true, 0L)
            } else {
                audioPlayer.pause()
                musicLibraryActionHistory.add(MusicLibraryAction.TrackPlay)
                _musicLibraryNoConnectionState.value = true
            }
        }
    }

    /**
     * Stops the player and clears every playing flag and selectedTrack; proceedLoadingError also
     * calls this on any load error.
     */
    fun stopPlayback() {
        audioPlayer.pause()
        audioPlayer.reset()
        resetPlayingState()
    }

    private fun resetPlayingState() {
        _musicLibraryTracks.value = musicLibraryTracks.value?.map { it.copy(isPlaying = false) }
        selectedTrack = null
    }

    /**
     * Marks only the chosen track as downloading and starts its download. Offline, the track is
     * kept in selectedTrack and TrackDowload is recorded so proceedTryAgain can repeat the
     * selection.
     */
    fun onTrackSelected(data: BrowserTrackData.Track) {
        if (hasConnection) {
            if (isProceedingTrack.not()) {
                _musicLibraryTracks.value = musicLibraryTracks.value?.map {
                    it.copy(isDownloading = it.durationTrackData.id == data.durationTrackData.id)
                }
                downloadTrack(data)
            }
        } else {
            audioPlayer.pause()
            selectedTrack = data
            musicLibraryActionHistory.add(MusicLibraryAction.TrackDowload)
            _musicLibraryNoConnectionState.value = true
        }
    }

    /**
     * Clears the downloading flag on every track before cancelling the job.
     */
    fun onTrackCanceled(data: BrowserTrackData.Track) {
        _musicLibraryTracks.value = musicLibraryTracks.value?.map { it.copy(isDownloading = false) }
        cancelTrackDownloadingInternal()
    }

    /**
     * The current collection's title goes with the download, or an empty string when no collection
     * is set.
     */
    private fun downloadTrack(trackData: BrowserTrackData.Track) {
        downloadTrackInternal(trackData.durationTrackData, currentCollection?.title)
    }

    private fun downloadTrackInternal(trackData: DurationTrackData, categoryName: String?) {
        Log.d(TAG, "Download track = ${trackData.uri}")
        // Cancelling first keeps at most one download job alive.
        cancelTrackDownloadingInternal()
        downloadTrackJob = viewModelScope.launch {
            sdkDownloadManager.downloadTrackInternal(
                trackData,
                categoryName.orEmpty(),
                { downloadedTrack ->
                    isProceedingTrack = true
                    // isProceedingTrack is set before ApplyTrack is emitted, so selections made
                    // while the screen applies the track are ignored until setTrackProceeded.
                    _musicLibraryAction.value = Event(MusicLibraryAction.ApplyTrack(downloadedTrack))
                },
                { error ->
                    if (error is TrackLoadingException.ConnectionError) {
                        _musicLibraryNoConnectionState.value = true
                    } else {
                        _musicLibraryAction.value = Event(MusicLibraryAction.MusicLibraryError)
                    }
                }
            )
        }
    }

    private fun cancelTrackDownloadingInternal() {
        downloadTrackJob?.cancel()
        downloadTrackJob = null
    }

    /**
     * Called once the downloaded track has been applied, to allow the next selection.
     */
    fun setTrackProceeded() {
        isProceedingTrack = false
    }

    /**
     * Only LoadingStatus.Error is handled, and any other non-success status is ignored. Every
     * error stops playback, then a connection error shows the no-connection state and any other
     * error emits MusicLibraryError.
     */
    private fun proceedLoadingError(it: LoadingStatus) {
        if (it is LoadingStatus.Error) {
            stopPlayback()
            if (it.error is TrackLoadingException.ConnectionError) {
                _musicLibraryNoConnectionState.value = true
            } else {
                _musicLibraryAction.value =
                    Event(MusicLibraryAction.MusicLibraryError)
            }
        }
    }

    /**
     * Does nothing while offline. Navigation entries stay in history and are just re-run. Track
     * entries are popped first because the repeated call may record them again, as getMoreTracks
     * does. The else branch also covers an empty history.
     */
    fun proceedTryAgain() {
        if (hasConnection) {
            _musicLibraryNoConnectionState.value = false
            when (getLastAction()) {
                MusicLibraryAction.OpenFeatured -> getAllCollections()
                MusicLibraryAction.OpenAllCategories -> getAllCollections()
                MusicLibraryAction.OpenAllGenres -> getAllGenres()
                is MusicLibraryAction.OpenCategory -> getCollection((getLastAction() as MusicLibraryAction.OpenCategory).category)
                is MusicLibraryAction.OpenTracks -> getTracks((getLastAction() as MusicLibraryAction.OpenTracks).category)
                is MusicLibraryAction.OpenGenre -> getGenreTracks((getLastAction() as MusicLibraryAction.OpenGenre).category)

                is MusicLibraryAction.TrackPlay -> {
                    popAction()
                    selectedTrack?.let {
                        togglePlayback(it)
                    }
                }

                is MusicLibraryAction.TrackDowload -> {
                    popAction()
                    selectedTrack?.let {
                        onTrackSelected(it)
                    }
                }

                is MusicLibraryAction.LoadMoreTracks -> {
                    popAction()
                    getMoreTracks()
                }

                else -> {
                    Log.w(TAG, "No action to repeat")
                }
            }
        }
    }

    /**
     * Removes play, download and load-more entries so a later retry does not repeat a dismissed
     * track action; the state is written only when it isn't already false, which includes an unset
     * value.
     */
    fun hideNoConnection() {
        if (musicLibraryNoConnectionState.value != false) {
            _musicLibraryNoConnectionState.value = false
        }
        deleteTrackActionsFromHistory()
    }

    /**
     * Every navigation action is both recorded and emitted, so proceedTryAgain can replay it
     * later.
     */
    private fun handleAction(action: MusicLibraryAction) {
        musicLibraryActionHistory.add(action)
        _musicLibraryAction.value = Event(action)
    }

    /**
     * Null when the history is empty.
     */
    fun getLastAction() = musicLibraryActionHistory.lastOrNull()

    fun popAction() {
        musicLibraryActionHistory.removeLastOrNull()
    }

    private fun deleteTrackActionsFromHistory() {
        musicLibraryActionHistory.removeIf { it.isTrackAction() }
    }

    /**
     * onCleared does not release the player, so the caller must call this.
     */
    fun releasePlayer() = audioPlayer.release()

    companion object {
        private const val TAG = "MusicLibraryViewModel"

        // Избранные элементы
        private const val COLLECTIONS_FEATURED_COUNT = 6
        private const val GENRES_FEATURED_COUNT = 8
    }

    /**
     * LoadingFirstData marks a first-page load, Loading a next-page load, and LoadMore the state
     * after a track load finishes.
     */
    sealed class MusicLibraryPlaceholderState {
        object Idle : MusicLibraryPlaceholderState()
        object Loading : MusicLibraryPlaceholderState()
        object LoadingFirstData : MusicLibraryPlaceholderState()
        object LoadMore : MusicLibraryPlaceholderState()
    }

    /**
     * Parcelable so an action can be stored in a Bundle; only navigation and track actions enter
     * the history.
     */
    sealed class MusicLibraryAction : Parcelable {
        @Parcelize
        object OpenFeatured : MusicLibraryAction()

        @Parcelize
        object OpenAllCategories : MusicLibraryAction()

        @Parcelize
        data class OpenCategory(val category: TrackCategory) : MusicLibraryAction()

        @Parcelize
        object OpenAllGenres : MusicLibraryAction()

        @Parcelize
        data class OpenGenre(val category: TrackCategory) : MusicLibraryAction()

        @Parcelize
        data class OpenTracks(val category: TrackCategory) : MusicLibraryAction()

        @Parcelize
        data class ApplyTrack(val track: DurationTrackData) : MusicLibraryAction()

        @Parcelize
        object TrackPlay : MusicLibraryAction()

        @Parcelize
        object TrackDowload : MusicLibraryAction()

        @Parcelize
        object LoadMoreTracks : MusicLibraryAction()

        @Parcelize
        object MusicLibraryError : MusicLibraryAction()

        /**
         * These three are the entries that hideNoConnection removes and proceedTryAgain pops
         * before repeating.
         */
        fun isTrackAction(): Boolean =
            this is TrackDowload ||
                    this is TrackPlay ||
                    this is LoadMoreTracks
    }
}
