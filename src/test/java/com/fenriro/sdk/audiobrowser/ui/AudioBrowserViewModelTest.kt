/*
 * Tests AudioBrowserViewModel directly, with no view. The recording object remote serves as both
 * track loaders; it logs each parent asked for and each filter, and can fail a category's first
 * load. The other dependencies are small objects: a download that returns the remote URI, a
 * connection that stays UNDEFINED, and a validator that accepts everything. The view model loads
 * the root on creation. The tests then drive it through openCategory, handleBackPressed,
 * retryLastOperation, togglePlayback and performSearch, and read the outcome from
 * currentStateData.
 */
package com.fenriro.sdk.audiobrowser.ui

import android.net.Uri
import com.fenriro.sdk.audiobrowser.AudioBrowserTestSupport
import com.fenriro.sdk.audiobrowser.AudioBrowserTestSupport.waitUntil
import com.fenriro.sdk.audiobrowser.data.AudioBrowserConfig
import com.fenriro.sdk.audiobrowser.data.AudioBrowserDurationFormatter
import com.fenriro.sdk.audiobrowser.data.BrowserTrackData
import com.fenriro.sdk.audiobrowser.data.ConnectionManager
import com.fenriro.sdk.audiobrowser.data.ConnectionState
import com.fenriro.sdk.audiobrowser.data.ContentData
import com.fenriro.sdk.audiobrowser.data.LoadingStatus
import com.fenriro.sdk.audiobrowser.data.Result
import com.fenriro.sdk.audiobrowser.data.SdkDownloadManager
import com.fenriro.sdk.audiobrowser.data.TrackLoadingException
import com.fenriro.sdk.audiobrowser.domain.DurationTrackData
import com.fenriro.sdk.audiobrowser.domain.TrackCategory
import com.fenriro.sdk.audiobrowser.domain.TrackLoader
import com.fenriro.sdk.core.data.AudioTrackHolder
import com.fenriro.sdk.core.data.SortOrder
import com.fenriro.sdk.core.data.TrackData
import com.fenriro.sdk.core.data.TrackDataValidationResult
import com.fenriro.sdk.core.data.TrackDataValidator
import com.fenriro.sdk.core.data.TrackType
import androidx.lifecycle.MutableLiveData
import com.fenriro.sdk.test.LicenseTestHelper
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import android.os.Looper
import java.time.Duration
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AudioBrowserViewModelTest {

    private val calm = TrackCategory(1, "Calm", TrackCategory.Type.GROUPS, Uri.EMPTY)
    private val energy = TrackCategory(2, "Energy", TrackCategory.Type.GROUPS, Uri.EMPTY)
    /**
     * Ambient is a track category whose parent is calm.
     */
    private val ambient = TrackCategory(11, "Ambient", TrackCategory.Type.TRACKS, Uri.EMPTY, calm)

    /** Categories by parent; a parent in [failOnce] fails its first load. */
    private val asked = mutableListOf<TrackCategory?>()
    /**
     * remove returns true only the first time, so each category listed here fails once and then
     * loads.
     */
    private val failOnce = mutableSetOf<TrackCategory>()
    /**
     * One entry per loadCategories call, in order, including the empty filter of the first load.
     */
    private val filters = mutableListOf<String>()

    private val remote = object : TrackLoader {
        override val hasCategories = true

        // A null parent gives calm and energy; any other parent gives only ambient.
        override suspend fun loadCategories(category: TrackCategory?, sortOder: SortOrder, filter: String): Result<List<TrackCategory>> {
            asked += category
            filters += filter
            if (failOnce.remove(category)) return Result.Failure(TrackLoadingException.ServerError())
            return Result.Data(if (category == null) listOf(calm, energy) else listOf(ambient))
        }

        // No tracks for any category, so every row the tests read is a category.
        override suspend fun loadTracks(category: TrackCategory?, type: TrackType, sortOder: SortOrder, filter: String, offset: Int, limit: Int) =
            Result.Data(emptyList<DurationTrackData>())
    }

    @Before
    fun setUp() = LicenseTestHelper.grant(AudioBrowserTestSupport.LICENSE)

    @After
    fun tearDown() = LicenseTestHelper.reset()

    @Test
    fun backReturnsToTheParentWithItsChoiceAndLeavingTheRootEndsTheBrowser() {
        val vm = viewModel()
        // The root loads with no call, because the view model starts loading when it is created.
        waitUntil { vm.titles() == listOf("Calm", "Energy") }

        vm.openCategory(BrowserTrackData.Category(calm))
        waitUntil { vm.titles() == listOf("Ambient") }
        assertEquals(ContentData.Categories(calm), vm.currentStateData.value!!.contentData)

        vm.handleBackPressed()
        waitUntil { vm.currentStateData.value!!.contentData == ContentData.Categories(null) }
        assertEquals(listOf("Calm", "Energy"), vm.titles())
        // The category just left is remembered as lastChosenItem.
        assertEquals(BrowserTrackData.Category(calm), vm.currentStateData.value!!.lastChosenItem)

        vm.handleBackPressed()
        // Back at the root ends the browser, and its state becomes null.
        waitUntil { vm.currentStateData.value == null }
    }

    @Test
    fun retryRepeatsTheLastOpenedCategoryNotThePlaybackAfterIt() {
        failOnce += calm
        val vm = viewModel()
        waitUntil { vm.titles().size == 2 }
        vm.openCategory(BrowserTrackData.Category(calm))
        // Calm's first load fails, which leaves an error status.
        waitUntil { vm.currentStateData.value!!.loadingStatus == LoadingStatus.Error(TrackLoadingException.ServerError()) }
        // Playback after the error must not become the operation that retry repeats.
        vm.togglePlayback(BrowserTrackData.Track(DurationTrackData.createRemote("t", Uri.EMPTY, 1L)))

        vm.retryLastOperation()

        waitUntil { vm.titles() == listOf("Ambient") }
        // The root, then Calm's failed load, then Calm again on retry: three calls.
        assertEquals(listOf(null, calm, calm), asked)
    }

    @Test
    fun quickSearchesLoadOnceWithTheLastQueryAfterTheDebounce() {
        val vm = viewModel()
        waitUntil { vm.titles().size == 2 }

        // The main thread runs between keystrokes, but no time passes on its clock.
        listOf("c", "ca", "cal").forEach { query ->
            vm.performSearch(query)
            // Waits in real time for the query to appear in the state. The looper is idled without
            // moving its clock, so a debounce timer cannot expire between keystrokes.
            while (vm.currentStateData.value!!.searchQuery != query) {
                Thread.sleep(10)
                shadowOf(Looper.getMainLooper()).idle()
            }
            shadowOf(Looper.getMainLooper()).idle()
        }
        // Waits for the load with the last query; filters is reported on a timeout.
        waitUntil(describe = { filters }) { filters.last() == "cal" }
        // One more second of looper time, so any load still pending would show up in filters.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

        // Only the creation load and the final query reach the loader; "c" and "ca" never do.
        assertEquals(listOf("", "cal"), filters)
        assertEquals("cal", vm.currentStateData.value!!.searchQuery)
    }

    /**
     * remote is passed for both loader parameters.
     */
    private fun viewModel() = AudioBrowserViewModel(
        remote, remote, AudioBrowserTestSupport.recordingPlayer(),
        object : SdkDownloadManager {
            // Returns the remote URI unchanged, as if it were the downloaded file.
            override suspend fun download(remoteUri: Uri, fileName: String) = Result.Data(remoteUri)
        },
        object : AudioTrackHolder {
            override val audioTrackData = MutableLiveData<TrackData?>(null)
            override var audioTrack: TrackData? = null
        },
        object : ConnectionManager {
            // UNDEFINED and never changed, since both listen methods do nothing.
            override val hasConnection = MutableStateFlow(ConnectionState.UNDEFINED)
            override fun startListenConnectionChanges() = Unit
            override fun stopListenConnectionChanges() = Unit
        },
        object : TrackDataValidator {
            override fun validateByUri(trackUri: Uri, minTrackDurationMs: Long) = TrackDataValidationResult.ACCEPTABLE
        },
        AudioBrowserDurationFormatter(),
        AudioBrowserConfig.REMOTE
    )

    /**
     * Empty unless the status is Success. A track row would throw ClassCastException here, but
     * loadTracks returns none.
     */
    private fun AudioBrowserViewModel.titles() =
        (currentStateData.value?.loadingStatus as? LoadingStatus.Success)?.trackList.orEmpty()
            .map { (it as BrowserTrackData.Category).trackCategory.title }
}
