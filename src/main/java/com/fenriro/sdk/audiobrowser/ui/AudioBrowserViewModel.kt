/*
 * Runs the audio browser screen as a one-way loop. Public methods turn UI calls into
 * AudioBrowserTypeAction values and emit them into typeActionFlow. A single scan folds them over a
 * Stack of AudioBrowserState: performAction runs side effects such as loads, player calls and
 * downloads, then returns an optional AudioBrowserStateAction, and getNewState applies it to the
 * stack. The top of the stack is published through currentStateData. Background jobs report back
 * only by emitting further actions into the same flow, so every state change goes through one
 * sequential reducer.
 */
package com.fenriro.sdk.audiobrowser.ui

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.asLiveData
import androidx.lifecycle.viewModelScope
import com.fenriro.sdk.audiobrowser.data.AudioBrowserConfig
import com.fenriro.sdk.audiobrowser.data.AudioBrowserState
import com.fenriro.sdk.audiobrowser.data.BrowserTrackData
import com.fenriro.sdk.audiobrowser.data.ConnectionManager
import com.fenriro.sdk.audiobrowser.data.ConnectionState
import com.fenriro.sdk.audiobrowser.data.ContentData
import com.fenriro.sdk.audiobrowser.data.LoadingStatus
import com.fenriro.sdk.audiobrowser.data.SdkDownloadManager
import com.fenriro.sdk.audiobrowser.data.TrackLoadingException
import com.fenriro.sdk.audiobrowser.data.isConnected
import com.fenriro.sdk.audiobrowser.domain.DurationTrackData
import com.fenriro.sdk.audiobrowser.domain.TrackCategory
import com.fenriro.sdk.audiobrowser.domain.TrackLoader
import com.fenriro.sdk.audiobrowser.domain.TrackSource
import com.fenriro.sdk.audiobrowser.ext.downloadTrackInternal
import com.fenriro.sdk.core.collection.LimitedQueue
import com.fenriro.sdk.core.data.AudioPlayer
import com.fenriro.sdk.core.data.AudioTrackHolder
import com.fenriro.sdk.core.data.DurationFormatter
import com.fenriro.sdk.core.data.TrackDataValidator
import com.fenriro.sdk.core.ui.Event
import com.fenriro.sdk.token.storage.license.FenriroLicenseManager
import java.util.Stack
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.scan

internal class AudioBrowserViewModel(
    private val remoteTrackLoader: TrackLoader,
    private val localTrackLoader: TrackLoader,
    private val audioPlayer: AudioPlayer,
    private val sdkDownloadManager: SdkDownloadManager,
    private val audioTrackHolder: AudioTrackHolder,
    private val connectionManager: ConnectionManager,
    val trackDataValidator: TrackDataValidator,
    val durationFormatter: DurationFormatter,
    val audioBrowserConfig: AudioBrowserConfig
) : ViewModel() {

    /**
     * The current download coroutine; it is replaced or cancelled before each new download, so at
     * most one download is tracked at a time.
     */
    private var downloadTrackJob: Job? = null
    /**
     * Shared by loadTracks and loadCategories, so starting either kind of load cancels whichever
     * load is still running.
     */
    private var loadTracksJob: Job? = null
    private val _askLibraryPermissions = MutableLiveData<Event<Boolean>>()
    /**
     * The last playback position reported by the player, starting at 0; ResumeSelectedTrack
     * resumes from this value.
     */
    private val _selectedTrackCurrentPosition = MutableLiveData<Long>(0)
    private val _currentStateData = MutableLiveData<AudioBrowserState>()
    private val _connectionToastEvent = MutableLiveData<Event<Boolean>>()
    val connectionLiveData = connectionManager.hasConnection.asLiveData()
    val activeAudioTrack = audioTrackHolder.audioTrackData
    /**
     * Every action that reaches the reducer is recorded here, and RetryLastOperation searches it;
     * it is constructed with 10 as its limit.
     */
    private val actionHistory: LimitedQueue<AudioBrowserTypeAction> =
        LimitedQueue(10)
    /**
     * Starts as true, so the first disconnected report emits LostInternetConnection and the first
     * connected report emits nothing.
     */
    var recentlyHasConnection: Boolean = true

    internal val supportsAudioBrowser: Boolean
        get() = FenriroLicenseManager.license.supportsAudioBrowser

    val askLibraryPermissions: LiveData<Event<Boolean>>
        get() = _askLibraryPermissions

    val selectedTrackCurrentPosition: LiveData<Long>
        get() = _selectedTrackCurrentPosition

    val currentStateData: LiveData<AudioBrowserState>
        get() = _currentStateData

    val connectionToastEvent: LiveData<Event<Boolean>>
        get() = _connectionToastEvent

    /**
     * replay = 1 keeps the latest query for the debounced collector started in init.
     */
    private val searchQueryChannel = MutableSharedFlow<String>(
        replay = 1
    )

    /**
     * tryEmit never suspends. With one replay slot and one extra slot, it returns false and the
     * action is lost when both are full while the collector is behind. With no collector, it
     * always succeeds and keeps only the latest action.
     */
    private val typeActionFlow = MutableSharedFlow<AudioBrowserTypeAction>(
        replay = 1,
        extraBufferCapacity = 1
    )

    init {
        // The same Stack instance is mutated and passed on at each step, and map exposes its top
        // element. Once Back has popped the last state, the empty check ignores every later action
        // and null is published. Because of flowOn, the reducer runs on Dispatchers.IO, which is
        // why performAction uses postValue.
        val flow = typeActionFlow
            .scan(getInitialState()) { stack, action ->

                if (stack.empty()) return@scan stack
                // The action is recorded before it is handled, so RetryLastOperation finds itself
                // as the newest entry when it counts what to drop.
                actionHistory.add(action)
                val stateAction = performAction(stack.peek(), action)
                // A null result means the action had only side effects and the stack stays as it
                // is.
                if (stateAction != null) {
                    getNewState(stack, stateAction)
                } else {
                    stack
                }
            }
            .map { it.lastOrNull() }
            .flowOn(Dispatchers.IO)

        // Collection runs on the main thread because LiveData.value may only be set there.
        viewModelScope.launch(Dispatchers.Main.immediate) {
            flow.collect { state ->
                _currentStateData.value = state
            }
        }

        // The first load bypasses the reducer. It is recorded by hand so that RetryLastOperation
        // can still find LoadInitialData as a candidate.
        actionHistory.add(AudioBrowserTypeAction.LoadInitialData)
        loadInitialData()

        // Only the reported position is stored here; seeking goes straight to the player in
        // setSelectedTrackPosition.
        audioPlayer.setPositionUpdateListener {
            _selectedTrackCurrentPosition.value = it
        }

        // Only the last query typed within SEARCH_QUERY_DELAY_MS (200 ms) reaches a reload. The
        // state's searchQuery itself is already updated immediately by PerformSearch.
        viewModelScope.launch {
            searchQueryChannel
                .debounce(SEARCH_QUERY_DELAY_MS)
                .collect { query ->
                    // Reloads the currently shown content with the new search query
                    val state = _currentStateData.value ?: return@collect
                    // Categories and Tracks reload from the remote loader with their own category,
                    // and Library reloads from the local loader. Any other content ignores the
                    // query.
                    when (val contentData = state.contentData) {
                        is ContentData.Categories -> loadCategories(contentData.category, query, remoteTrackLoader)
                        is ContentData.Tracks -> loadTracks(query, contentData.category, remoteTrackLoader)
                        is ContentData.Library -> loadTracks(query, trackLoader = localTrackLoader)
                        else -> Unit
                    }
                }
        }

        // Library changes are turned into UpdateLibrary actions only while the library is the
        // visible screen.
        localTrackLoader.requestUpdates {
                if (_currentStateData.value?.contentData is ContentData.Library) {
                    typeActionFlow.tryEmit(AudioBrowserTypeAction.UpdateLibrary)
                }
                true
            }

        // Paired with stopListenConnectionChanges in onCleared, so the listener lives exactly as
        // long as the ViewModel.
        connectionManager.startListenConnectionChanges()

    }

    override fun onCleared() {
        super.onCleared()

        // Detaches the listener registered with requestUpdates in init.
        localTrackLoader.cancelUpdateListener()
        connectionManager.stopListenConnectionChanges()
    }

    /**
     * Emits an action only on a change between connected and disconnected. Example: starting from
     * true, a disconnected report emits LostInternetConnection and stores false; a second
     * disconnected report emits nothing; a connected one then emits RestoreInternetConnection.
     * UNDEFINED is ignored and leaves recentlyHasConnection unchanged.
     */
    fun handleInternetConnection(connectionState: ConnectionState) {

        if (connectionState != ConnectionState.UNDEFINED) {
            if (connectionState.isConnected() && !recentlyHasConnection) {
                typeActionFlow.tryEmit(AudioBrowserTypeAction.RestoreInternetConnection)
            } else if (!connectionState.isConnected() && recentlyHasConnection){
                typeActionFlow.tryEmit(AudioBrowserTypeAction.LostInternetConnection)
            }

            recentlyHasConnection = connectionState.isConnected()
        }
    }

    fun resetActiveAudioTrack() {
        typeActionFlow.tryEmit(AudioBrowserTypeAction.ResetActiveAudioTrack)
    }

    fun handleBackPressed() {
        typeActionFlow.tryEmit(AudioBrowserTypeAction.Back)
    }

    fun retryLastOperation() {
        typeActionFlow.tryEmit(AudioBrowserTypeAction.RetryLastOperation)
    }

    fun openCategory(data: BrowserTrackData.Category) {
        typeActionFlow.tryEmit(AudioBrowserTypeAction.OpenCategory(data))
    }

    fun loadMoreTracks() {
        typeActionFlow.tryEmit(AudioBrowserTypeAction.LoadMoreTracks)
    }

    /**
     * Used when Back reveals a screen: replaceExisting = true makes the reducer rebuild the top
     * state in place instead of pushing a new one.
     */
    private fun reopenCategory(data: BrowserTrackData.Category) {
        typeActionFlow.tryEmit(AudioBrowserTypeAction.OpenCategory(data, true))
    }

    fun askLibraryPermissions() {
        typeActionFlow.tryEmit(AudioBrowserTypeAction.AskLibraryPermissions)
    }

    fun openLibrary() {
        typeActionFlow.tryEmit(AudioBrowserTypeAction.OpenLibrary)
    }

    fun performSearch(query: String) {
        typeActionFlow.tryEmit(AudioBrowserTypeAction.PerformSearch(query))
    }

    fun togglePlayback(data: BrowserTrackData.Track) {
        typeActionFlow.tryEmit(AudioBrowserTypeAction.TogglePlayback(data.durationTrackData))
    }

    fun resumeSelectedTrack() {
        typeActionFlow.tryEmit(AudioBrowserTypeAction.ResumeSelectedTrack)
    }

    fun pauseSelectedTrack() {
        typeActionFlow.tryEmit(AudioBrowserTypeAction.PauseSelectedTrack)
    }

    /**
     * Seeking does not go through the reducer. The player reports the new position through the
     * listener set in init.
     */
    fun setSelectedTrackPosition(positionMs: Long) {
        audioPlayer.seekTo(positionMs)
    }

    fun stopPlayback() {
        typeActionFlow.tryEmit(AudioBrowserTypeAction.ResetSelectedTrack)
    }

    fun downloadTrack(trackData: BrowserTrackData.Track) {
        // The title is taken from the current Tracks screen. On any other screen it is an empty
        // string.
        val categoryTitle = (_currentStateData.value?.contentData as? ContentData.Tracks)
            ?.category
            ?.title
            .orEmpty()

        typeActionFlow.tryEmit(
            AudioBrowserTypeAction.StartDownloadingTrack(
                track = trackData.durationTrackData,
                categoryTitle = categoryTitle
            )
        )
    }

    fun cancelDownloadingTrack(trackData: BrowserTrackData.Track) {
        typeActionFlow.tryEmit(AudioBrowserTypeAction.FinishDownloadingTrack(trackData.durationTrackData))
    }

    /**
     * Releases the player directly. Nothing here resets state or cancels jobs.
     */
    fun onClose() {
        audioPlayer.release()
    }

    /**
     * Starts the side effect for each action and maps it to the state change getNewState should
     * apply, or to null when the stack must stay as it is. It runs on Dispatchers.IO inside scan.
     */
    private fun performAction(state: AudioBrowserState, typeAction: AudioBrowserTypeAction): AudioBrowserStateAction? {
        return when (typeAction) {
            is AudioBrowserTypeAction.LoadInitialData -> {
                // The load reports its result later as a separate SetLoadingStatus or
                // LostInternetConnection action.
                loadInitialData()
                null
            }
            is AudioBrowserTypeAction.AskLibraryPermissions -> {
                _askLibraryPermissions.postValue(Event(true))
                null
            }
            is AudioBrowserTypeAction.OpenLibrary -> {
                // The library always loads with an empty query, matching the empty searchQuery of
                // the state that OpenLibrary pushes.
                loadTracks("", trackLoader = localTrackLoader)
                AudioBrowserStateAction.OpenLibrary
            }
            is AudioBrowserTypeAction.OpenCategory -> {
                val category = typeAction.data.trackCategory
                // A category with sub-categories loads its children; otherwise it loads its
                // tracks. Either load uses the query of the screen being left.
                if (category.hasSubCategories) {
                    loadCategories(category, state.searchQuery, remoteTrackLoader)
                } else {
                    loadTracks(state.searchQuery, category, trackLoader = remoteTrackLoader)
                }
                AudioBrowserStateAction.OpenCategory(typeAction.data, typeAction.replaceExisting)
            }
            is AudioBrowserTypeAction.ResetSelectedTrack -> {
                // Stopping playback and clearing the selection are done together, so the playing
                // mark disappears from the list as well.
                audioPlayer.pause()
                audioPlayer.reset()
                AudioBrowserStateAction.SetSelectedTrack(null)
            }
            is AudioBrowserTypeAction.Back -> {
                // Leaving a screen pauses playback and drops any running download.
                audioPlayer.pause()
                cancelTrackDownloadingInternal()
                AudioBrowserStateAction.Back
            }
            is AudioBrowserTypeAction.LoadMoreTracks -> {
                val currentData = (currentStateData.value?.contentData as? ContentData.Tracks)
                val searchQuery = currentStateData.value?.searchQuery ?: ""
                // Loading more needs a Success list; any other status returns null and starts no
                // load.
                val loadingStatus = state.loadingStatus as? LoadingStatus.Success ?: return null
                // The next page starts after the tracks already shown. Example: 20 loaded tracks
                // give offset 20.
                val offset = loadingStatus.trackList.size
                loadTracks(searchQuery, currentData?.category, remoteTrackLoader, offset)
                AudioBrowserStateAction.LoadMoreTracks(currentData?.category, loadingStatus)
            }
            is AudioBrowserTypeAction.PerformSearch -> {
                // Feeds the debounced reload in init, while the returned action stores the query
                // at once.
                searchQueryChannel.tryEmit(typeAction.query)
                AudioBrowserStateAction.PerformSearch(typeAction.query)
            }
            is AudioBrowserTypeAction.SetLoadingStatus -> {
                AudioBrowserStateAction.SetLoadingStatus(typeAction.status)
            }
            is AudioBrowserTypeAction.TogglePlayback -> {
                // Tapping the selected track again stops and deselects it (compared with ==). Any
                // other track is prepared and played from position 0, replacing the old selection.
                val selectedTrack = if (state.selectedTrack == typeAction.track) {
                    audioPlayer.pause()
                    audioPlayer.reset()
                    null
                } else {
                    audioPlayer.prepareTrack(typeAction.track.uri)
                    audioPlayer.play(true, 0L)
                    typeAction.track
                }
                AudioBrowserStateAction.SetSelectedTrack(selectedTrack)
            }
            is AudioBrowserTypeAction.PauseSelectedTrack -> {
                audioPlayer.pause()
                null
            }
            is AudioBrowserTypeAction.ResumeSelectedTrack -> {
                // Resumes from the last position the player reported, or from 0 if none is stored.
                audioPlayer.play(true, _selectedTrackCurrentPosition.value ?: 0)
                null
            }
            is AudioBrowserTypeAction.StartDownloadingTrack -> {
                // The download finishes or fails later through FinishDownloadingTrack,
                // LostInternetConnection or SetLoadingStatus. The returned action only marks the
                // track in the list.
                downloadTrackInternal(typeAction.track, typeAction.categoryTitle)
                AudioBrowserStateAction.StartDownloadingTrack(typeAction.track)
            }
            is AudioBrowserTypeAction.FinishDownloadingTrack -> {
                cancelTrackDownloadingInternal()
                AudioBrowserStateAction.FinishDownloadingTrack(typeAction.track)
            }
            is AudioBrowserTypeAction.UpdateLibrary -> {
                if (state.contentData is ContentData.Library) {
                    loadTracks(state.searchQuery, trackLoader = localTrackLoader)
                }
                null
            }
            is AudioBrowserTypeAction.RetryLastOperation -> {
                // Only these three kinds of action are re-run. If none is in the history,
                // LoadInitialData is used.
                val candidatesToRetry = listOf(
                    AudioBrowserTypeAction.LoadInitialData::class,
                    AudioBrowserTypeAction.OpenCategory::class,
                    AudioBrowserTypeAction.StartDownloadingTrack::class,
                )
                val lastTypeAction = actionHistory.lastOrNull { it::class in candidatesToRetry }
                    ?: AudioBrowserTypeAction.LoadInitialData

                // The count includes the chosen action itself, because it is about to be
                // re-emitted and recorded again. Example: history [LoadInitialData,
                // OpenCategory(A), PerformSearch, RetryLastOperation] gives index 1 and size 4, so
                // 3 entries are removed, leaving [LoadInitialData]. With a fallback that is
                // absent, indexOfLast gives -1 and the whole history is cleared.
                val lastTypeActionIndex = actionHistory.indexOfLast { it == lastTypeAction }
                val numberActionsAfter = actionHistory.size - lastTypeActionIndex

                repeat(numberActionsAfter) {
                    actionHistory.removeLastOrNull()
                }

                // The re-emitted action goes through the reducer again, after this call has
                // returned.
                typeActionFlow.tryEmit(lastTypeAction)

                AudioBrowserStateAction.RetryLastOperation(lastTypeAction)
            }
            AudioBrowserTypeAction.ResetActiveAudioTrack -> {
                audioTrackHolder.audioTrack = null
                null
            }
            AudioBrowserTypeAction.LostInternetConnection -> {

                // Playback is stopped and the toast shown only when a track is selected. The error
                // status below is set in every case.
                if (state.selectedTrack != null) {
                    audioPlayer.pause()
                    audioPlayer.reset()
                    _connectionToastEvent.postValue(Event(true))
                }

                AudioBrowserStateAction.SetLoadingStatus(
                    LoadingStatus.Error (TrackLoadingException.ConnectionError ())
                )
            }

            AudioBrowserTypeAction.RestoreInternetConnection -> {

                // The library is local, so coming back online only re-runs the last remote
                // operation.
                if (state.contentData != ContentData.Library) {
                    retryLastOperation()
                }

                null
            }
        }
    }

    /**
     * Applies a state action to the stack in place and returns the same instance, which scan
     * passes on to the next action.
     */
    private fun getNewState(
        current: Stack<AudioBrowserState>,
        action: AudioBrowserStateAction,
    ): Stack<AudioBrowserState> {
        when (action) {
            is AudioBrowserStateAction.OpenLibrary -> {
                val newState = AudioBrowserState(
                    loadingStatus = LoadingStatus.Success(emptyList()),
                    contentData = ContentData.Library,
                    searchQuery = "",
                    selectedTrack = null,
                    downloadedTrack = null,
                    lastChosenItem = null,
                )
                // With a LOCAL config, the library replaces the top state. Otherwise it is pushed
                // above the remote screen, so Back returns there.
                if (audioBrowserConfig == AudioBrowserConfig.LOCAL) {
                    current.pop()
                }
                current.push(newState)
            }
            is AudioBrowserStateAction.OpenCategory -> {
                getNewState(action, current)
            }
            is AudioBrowserStateAction.LoadMoreTracks -> {
                getNewState(action, current)
            }
            is AudioBrowserStateAction.Back -> {
                // After the pop, a revealed Categories or Tracks screen with a category is
                // reloaded in place by reopenCategory. Root screens with a null category and the
                // library keep their previous status.
                current.pop()
                if (current.isNotEmpty()) {
                    when (val contentData = current.peek().contentData) {
                        is ContentData.Categories -> {
                            val category = contentData.category
                            if (category != null) {
                                reopenCategory(BrowserTrackData.Category(category))
                            }
                        }
                        is ContentData.Tracks -> {
                            val category = contentData.category
                            if (category != null) {
                                reopenCategory(BrowserTrackData.Category(category))
                            }
                        }
                        is ContentData.Library -> Unit
                        else -> Unit
                    }
                }
            }
            is AudioBrowserStateAction.PerformSearch -> {
                getNewState(action, current)
            }
            is AudioBrowserStateAction.SetLoadingStatus -> {
                getNewState(action, current)
            }
            is AudioBrowserStateAction.SetSelectedTrack -> {
                getNewState(action, current)
            }
            is AudioBrowserStateAction.StartDownloadingTrack -> {
                getNewState(action, current)
            }
            is AudioBrowserStateAction.FinishDownloadingTrack -> {
                getNewState(action, current)
            }
            is AudioBrowserStateAction.RetryLastOperation -> {
                getNewState(action, current)
            }
        }
        return current
    }

    /**
     * Recomputes isPlaying on every track row. Other row types pass through unchanged.
     */
    private fun updateTrackList(
        tracks: List<BrowserTrackData>,
        updatedTrack: DurationTrackData?
    ): List<BrowserTrackData> {

        // Only the track whose id matches is marked playing; a null track clears every mark.
        return tracks.map { data ->
            if (data is BrowserTrackData.Track) {
                data.copy(
                    isPlaying = (data.durationTrackData.id == updatedTrack?.id)
                )
            } else {
                data
            }
        }
    }

    /**
     * Replaces the top state with one whose list has gone through the callback. It needs a
     * non-empty stack, because peek throws on an empty Stack.
     */
    private fun updateStateWithList(
        current: Stack<AudioBrowserState>,
        updateListCallback: (List<BrowserTrackData>) -> List<BrowserTrackData>
    ) {

        val state = current.peek()

        // Only Success and SuccessLoadMore carry lists, and each keeps its own kind. For
        // InProgress or Error, the callback is not called and the status is kept.
        val newLoadingStatus = when (val loadingStatus = state.loadingStatus) {
            is LoadingStatus.Success -> {
                val list = updateListCallback(loadingStatus.trackList)
                LoadingStatus.Success(list)
            }
            is LoadingStatus.SuccessLoadMore -> {
                val list = updateListCallback(loadingStatus.trackList)
                LoadingStatus.SuccessLoadMore(list)
            }
            else -> loadingStatus

        }
        val newState = state.copy(loadingStatus = newLoadingStatus)
        current.pop()
        current.push(newState)
    }

    /**
     * Builds the one-element stack that scan starts from, in progress and without a retry flag.
     * Example: REMOTE with a loader that has no categories starts on Tracks(null).
     */
    private fun getInitialState(): Stack<AudioBrowserState> {

        val contentData: ContentData = when(audioBrowserConfig) {
            AudioBrowserConfig.REMOTE_LOCAL,
            AudioBrowserConfig.REMOTE -> {
                if (remoteTrackLoader.hasCategories) {
                    ContentData.Categories(null)
                } else {
                    ContentData.Tracks(null)
                }
            }
            AudioBrowserConfig.LOCAL -> ContentData.Library
        }
        val stack = Stack<AudioBrowserState>()
        stack.add(
            AudioBrowserState(
                loadingStatus = LoadingStatus.InProgress(false),
                contentData = contentData,
                searchQuery = "",
                selectedTrack = null,
                downloadedTrack = null,
                lastChosenItem = null,
            )
        )
        return stack
    }

    private fun loadInitialData() {
        // Chooses the load that matches the content getInitialState picked for the same config.
        when (audioBrowserConfig) {
            AudioBrowserConfig.REMOTE_LOCAL, AudioBrowserConfig.REMOTE -> {
                if (remoteTrackLoader.hasCategories) {
                    loadCategories(filter = "", trackLoader = remoteTrackLoader)
                } else {
                    loadTracks("", trackLoader = remoteTrackLoader)
                }
            }
            // In LOCAL mode nothing is loaded here. The reducer only posts the permission request
            // event.
            AudioBrowserConfig.LOCAL -> {
                typeActionFlow.tryEmit(AudioBrowserTypeAction.AskLibraryPermissions)
            }
        }
    }

    @Synchronized
    private fun loadTracks(
        filter: String,
        category: TrackCategory? = null,
        trackLoader: TrackLoader,
        offset: Int = 0,
        limit: Int = 0
    ) {
        // Any running download is dropped whenever the list is reloaded.
        cancelTrackDownloadingInternal()
        loadTracksJob?.cancel()

        // Cancelling this job also cancels its progress child, and a cancelled load never emits
        // its result.
        loadTracksJob = viewModelScope.launch {

            // The progress indicator shows only if loading takes longer than
            // SHOW_PROGRESS_DELAY_MS. Example: a 120 ms load emits just its result; a 500 ms load
            // emits InProgress at about 300 ms and then the result.
            val showProgressJob = showDelayedProgress(this)

            val loadingStatus = loadTracksInternal(category, filter, trackLoader, offset, limit)

            showProgressJob.cancel()

            // A connection error goes through LostInternetConnection, so it gets the same pause
            // and toast handling as a lost network. Other results become SetLoadingStatus.
            val actionType = when {
                loadingStatus is LoadingStatus.Error && loadingStatus.error is TrackLoadingException.ConnectionError -> AudioBrowserTypeAction.LostInternetConnection
                else -> AudioBrowserTypeAction.SetLoadingStatus(loadingStatus)
            }

            typeActionFlow.tryEmit(actionType)
        }
    }

    /**
     * Same flow as loadTracks, but it loads the children of a category (null means the root) and
     * shares the same job field, so each kind cancels the other.
     */
    @Synchronized
    private fun loadCategories(
        category: TrackCategory? = null,
        filter: String,
        trackLoader: TrackLoader
    ) {
        cancelTrackDownloadingInternal()
        loadTracksJob?.cancel()

        loadTracksJob = viewModelScope.launch {

            val showProgressJob = showDelayedProgress(this)

            val loadingStatus = loadCategoryInternal(category, filter, trackLoader)

            showProgressJob.cancel()

            val actionType = when {
                loadingStatus is LoadingStatus.Error && loadingStatus.error is TrackLoadingException.ConnectionError-> AudioBrowserTypeAction.LostInternetConnection
                else -> AudioBrowserTypeAction.SetLoadingStatus(loadingStatus)
            }

            typeActionFlow.tryEmit(actionType)

        }
    }

    /**
     * Launched in the caller's scope, so cancelling the load before the delay ends means
     * InProgress is never emitted.
     */
    private fun showDelayedProgress(scope: CoroutineScope): Job {
        return scope.launch {

            withContext(Dispatchers.IO) {
                delay(SHOW_PROGRESS_DELAY_MS)
            }

            // Keeps the retry flag of a status that is already in progress, so a retry still shows
            // as a retry once progress appears.
            val isRetry = (_currentStateData.value?.loadingStatus as? LoadingStatus.InProgress)
                ?.isRetry
                ?: false

            typeActionFlow.tryEmit(
                AudioBrowserTypeAction.SetLoadingStatus(LoadingStatus.InProgress(isRetry))
            )
        }
    }

    /**
     * Runs the load on Dispatchers.IO. Only TrackLoadingException becomes an Error status; other
     * exceptions are not caught here.
     */
    private suspend fun loadTracksInternal(
        category: TrackCategory?,
        filter: String,
        trackLoader: TrackLoader,
        offset: Int, limit: Int
    ): LoadingStatus {
        return withContext(Dispatchers.IO) {
            try {
                loadTracksStatus(trackLoader, category, filter, offset, limit)
            } catch (e: TrackLoadingException) {
                LoadingStatus.Error(e)
            }
        }
    }

    /**
     * Same as loadTracksInternal, but for category lists.
     */
    private suspend fun loadCategoryInternal(
        category: TrackCategory?,
        filter: String,
        trackLoader: TrackLoader,
    ): LoadingStatus {
        return withContext(Dispatchers.IO) {
            try {
                loadCategoryStatus(trackLoader, category, filter)
            } catch (e: TrackLoadingException) {
                LoadingStatus.Error(e)
            }
        }
    }

    @Synchronized
    private fun downloadTrackInternal(trackData: DurationTrackData, categoryName: String) {
        Log.d(TAG, "Download track = ${trackData.uri}")
        // Any previous download is cancelled first, so only the newest one can report back.
        cancelTrackDownloadingInternal()
        downloadTrackJob = viewModelScope.launch {
            // Both callbacks report by emitting actions. A successful download emits
            // FinishDownloadingTrack with the returned track, whose source decides whether the
            // state keeps it.
            sdkDownloadManager.downloadTrackInternal(
                trackData,
                categoryName,
                { downloadedTrack ->
                    typeActionFlow.tryEmit(AudioBrowserTypeAction.FinishDownloadingTrack(downloadedTrack))
                },
                { error ->
                    val actionType = when (error) {
                        is TrackLoadingException.ConnectionError -> AudioBrowserTypeAction.LostInternetConnection
                        else -> AudioBrowserTypeAction.SetLoadingStatus(LoadingStatus.Error(error))
                    }
                    typeActionFlow.tryEmit(actionType)
                }
            )
        }
    }

    /**
     * Emits no action itself. The downloading mark in the list is cleared only when
     * FinishDownloadingTrack is reduced.
     */
    @Synchronized
    private fun cancelTrackDownloadingInternal() {
        downloadTrackJob?.cancel()
        downloadTrackJob = null
    }

    /**
     * Builds the screen for an opened category: the content kind follows hasSubCategories, and the
     * retry flag of the current top is carried into the new InProgress state.
     */
    private fun getNewState(
        action: AudioBrowserStateAction.OpenCategory,
        current: Stack<AudioBrowserState>
    ) {
        val trackCategory = action.data.trackCategory
        val contentData: ContentData = if (trackCategory.hasSubCategories) {
            ContentData.Categories(trackCategory)
        } else {
            ContentData.Tracks(trackCategory)
        }

        val isRetry =
            (current.peek().loadingStatus as? LoadingStatus.InProgress)?.isRetry ?: false
        // When the screen is reopened after Back, its old state is replaced and keeps its
        // lastChosenItem. When a category is opened from a parent, the parent remembers that
        // category as its lastChosenItem and the new screen starts with none.
        val lastChosenItem = if (action.replaceExisting && current
                .isNotEmpty()) {
            val lastState = current.pop()
            lastState.lastChosenItem
        } else {
            val state = current.peek()
            val newState = state.copy(lastChosenItem = BrowserTrackData.Category(trackCategory))
            current.pop()
            current.push(newState)
            null
        }

        val newState = AudioBrowserState(
            loadingStatus = LoadingStatus.InProgress(isRetry),
            contentData = contentData,
            searchQuery = "",
            selectedTrack = null,
            downloadedTrack = null,
            lastChosenItem = lastChosenItem
        )
        current.push(newState)
    }

    /**
     * Replaces the top state in place, so loading more never adds a stack level.
     */
    private fun getNewState(
        action: AudioBrowserStateAction.LoadMoreTracks,
        current: Stack<AudioBrowserState>
    ) {
        val state = current.peek()
        // The tracks loaded so far are kept as SuccessLoadMore and the last one is remembered; the
        // next page arrives later as its own SetLoadingStatus. The search query is kept.
        val tracks = (action.status as? LoadingStatus.Success)?.trackList ?: emptyList()
        val newState = AudioBrowserState(
            loadingStatus = LoadingStatus.SuccessLoadMore(tracks),
            contentData = ContentData.Tracks(action.category),
            searchQuery = state.searchQuery,
            selectedTrack = state.selectedTrack,
            downloadedTrack = state.downloadedTrack,
            lastChosenItem = tracks.lastOrNull()
        )
        current.pop()
        current.push(newState)
    }

    private fun getNewState(
        action: AudioBrowserStateAction.PerformSearch,
        current: Stack<AudioBrowserState>
    ) {
        val state = current.peek()
        val newState = state.copy(searchQuery = action.query)
        current.pop()
        current.push(newState)
    }

    /**
     * Sets a load result on the top state. Success lists get isPlaying recomputed against
     * selectedTrack, so a fresh list keeps the playing mark. Example: selected id 7 and loaded ids
     * 5, 7, 9 mark only 7. SuccessLoadMore and other statuses are stored as given.
     */
    private fun getNewState(
        action: AudioBrowserStateAction.SetLoadingStatus,
        current: Stack<AudioBrowserState>
    ) {
        val state = current.peek()
        val loadingStatus = action.status
        val newLoadingStatus = if (loadingStatus is LoadingStatus.Success) {
            val updatedList = loadingStatus.trackList.map { data ->
                if (data is BrowserTrackData.Track) {
                    data.copy(
                        isPlaying = (data.durationTrackData.id == state.selectedTrack?.id)
                    )
                } else {
                    data
                }
            }
            LoadingStatus.Success(updatedList)
        } else {
            loadingStatus
        }

        val newState = state.copy(loadingStatus = newLoadingStatus)
        current.pop()
        current.push(newState)
    }

    /**
     * Moves the selection and the playing mark together, updating either kind of list in place.
     */
    private fun getNewState(
        action: AudioBrowserStateAction.SetSelectedTrack,
        current: Stack<AudioBrowserState>
    ) {
        val state = current.peek()
        val loadingStatus = state.loadingStatus
        val track = action.track
        val newLoadingStatus = when (loadingStatus) {
            is LoadingStatus.Success -> {
                val list = updateTrackList(loadingStatus.trackList, track)
                LoadingStatus.Success(list)
            }
            is LoadingStatus.SuccessLoadMore -> {
                val list = updateTrackList(loadingStatus.trackList, track)
                LoadingStatus.SuccessLoadMore(list)
            }
            else -> loadingStatus
        }
        // Selecting a track makes it the last chosen item. Clearing keeps the previous
        // lastChosenItem only when a track was selected; otherwise it is cleared too.
        val lastChosenItem = if (track != null) {
            // The remembered item is built with both isDownloading and isPlaying set to true.
            BrowserTrackData.Track(
                durationTrackData = track,
                isDownloading = true,
                isPlaying = true
            )
        } else {
            if (state.selectedTrack != null) {
                state.lastChosenItem
            } else {
                null
            }
        }
        val newState = state.copy(
            loadingStatus = newLoadingStatus,
            selectedTrack = track,
            lastChosenItem = lastChosenItem
        )
        current.pop()
        current.push(newState)
    }

    /**
     * Used when a download starts. Any row that another download had marked loses the mark,
     * because the id comparison is false for it.
     */
    private fun getNewState(
        action: AudioBrowserStateAction.StartDownloadingTrack,
        current: Stack<AudioBrowserState>
    ) {
        // Only the downloading track is marked downloading, matched by id.
        val updateListCallback: (List<BrowserTrackData>) -> List<BrowserTrackData> = { tracks ->
            tracks.map { data ->
                if (data is BrowserTrackData.Track) {
                    data.copy(
                        isDownloading = (data.durationTrackData.id == action.track.id)
                    )
                } else {
                    data
                }
            }
        }
        updateStateWithList(current, updateListCallback)
    }

    private fun getNewState(
        action: AudioBrowserStateAction.FinishDownloadingTrack,
        current: Stack<AudioBrowserState>
    ) {
        val state = current.peek()
        val downloadedTrack = action.track
        // Only a track from a LOCAL source is kept as downloaded; any other clears it. The
        // downloading mark set at download start is then cleared on every track.
        val newState = state.copy(
            downloadedTrack = if (downloadedTrack.source == TrackSource.LOCAL) {
                downloadedTrack
            } else {
                null
            }
        )
        current.pop()
        current.push(newState)

        updateStateWithList(current) { tracks ->
            tracks.map { data ->
                if (data is BrowserTrackData.Track) {
                    data.copy(isDownloading = false)
                } else {
                    data
                }
            }
        }
    }

    /**
     * Marks the top state as a retry in progress. showDelayedProgress and the OpenCategory reducer
     * then carry that flag forward. An empty stack is left unchanged.
     */
    private fun getNewState(
        action: AudioBrowserStateAction.RetryLastOperation,
        current: Stack<AudioBrowserState>
    ) {
        if (current.isNotEmpty()) {
            val state = current.peek()
            val newState = state.copy(loadingStatus = LoadingStatus.InProgress(true))
            current.pop()
            current.push(newState)
        }
    }

    /**
     * Delays are in milliseconds. Progress waits 300 ms, and search queries are debounced for 200
     * ms.
     */
    companion object {
        private const val TAG = "AudioBrowserViewModel"
        private const val SHOW_PROGRESS_DELAY_MS = 300L
        private const val SEARCH_QUERY_DELAY_MS = 200L
    }
}
