/*
 * Serves the audio browser's remote content. Categories come from a catalogue that is fetched once
 * and mapped to a tree, and both are kept in fields. Tracks are generated for a group: one
 * RecordTrack request starts the tasks, then TrackStatus is polled every second until no task is
 * in progress. Finished tasks become remote tracks. Each request runs inside call, which turns
 * HTTP and no-network failures into Result.Failure instead of throwing.
 */
package com.fenriro.sdk.audiobrowser.mubert

import android.content.Context
import android.net.Uri
import android.util.Log
import com.fenriro.sdk.audiobrowser.data.MubertApiConfig
import com.fenriro.sdk.audiobrowser.data.Result
import com.fenriro.sdk.audiobrowser.data.TrackLoadingException
import com.fenriro.sdk.audiobrowser.domain.ApiExceptionParser
import com.fenriro.sdk.audiobrowser.domain.DurationTrackData
import com.fenriro.sdk.audiobrowser.domain.Mapper
import com.fenriro.sdk.audiobrowser.domain.TrackCategory
import com.fenriro.sdk.audiobrowser.domain.TrackLoader
import com.fenriro.sdk.core.collection.GenericTree
import com.fenriro.sdk.core.data.SortOrder
import com.fenriro.sdk.core.data.TrackType
import com.fenriro.sdk.core.exception.VideoEditorNetworkUnavailableException
import kotlinx.coroutines.delay
import retrofit2.HttpException

/**
 * The remote [TrackLoader]: the Mubert catalogue as categories, and tracks generated from a
 * group's playlist (requested, then polled until every task is done).
 */
internal class MubertTrackLoader(
    private val context: Context,
    private val config: MubertApiConfig,
    private val service: MubertApiService,
    private val getPlayMusicMapper: Mapper<GetPlayMusicResponse, GenericTree<TrackCategory>>,
    private val requestTrackMapper: Mapper<RequestTrackResponse, List<GenerateTrackTask>>,
    private val trackStatusMapper: Mapper<TrackStatusResponse, List<GenerateTrackTask>>,
    private val apiExceptionParser: ApiExceptionParser
) : TrackLoader {

    override val hasCategories: Boolean = true

    /**
     * Cached only when the answer has data, so an error answer is fetched again on the next call.
     */
    private var catalogue: GetPlayMusicResponse? = null
    /**
     * Set on the first successful map and never reset, so later calls reuse the same tree for the
     * lifetime of this loader.
     */
    private var tree: GenericTree<TrackCategory>? = null

    override suspend fun loadCategories(
        category: TrackCategory?,
        sortOder: SortOrder,
        filter: String
    ): Result<List<TrackCategory>> = call {
        // A failed map ends the call with that failure and leaves tree null, so the next call
        // tries again.
        val root = tree ?: when (val result = getPlayMusicMapper.map(getCatalogue())) {
            is Result.Data -> result.data.also { tree = it }
            is Result.Failure -> return@call result
        }
        // find compares by equals, so the category must match a stored value exactly. An unknown
        // category gives an empty list, not an error.
        val node = if (category == null) root else root.find(category)
        // The filter is a case-insensitive substring match on the title; an empty filter keeps
        // every item.
        Result.Data(node?.children.orEmpty().map { it.value }.filter { it.title.contains(filter, true) })
    }

    override suspend fun loadTracks(
        category: TrackCategory?,
        type: TrackType,
        sortOder: SortOrder,
        filter: String,
        offset: Int,
        limit: Int
    ): Result<List<DurationTrackData>> = call {
        // The group is looked up by id across all categories. A null or unmatched category returns
        // an empty list without a generation request.
        val playlist = getCatalogue().data?.categories.orEmpty()
            .flatMap { it.groups }
            .firstOrNull { it.groupId == category?.id }
            ?.playlist ?: return@call Result.Data(emptyList())
        // Every call starts a new generation run; offset only changes the numbering in the titles.
        var tasks = when (val result = requestTrackMapper.map(service.getMubertApi().requestTracks(body("RecordTrack", generationParams(playlist))))) {
            is Result.Data -> result.data
            is Result.Failure -> return@call result
        }
        // The loop ends once no task is IN_PROGRESS (all are DONE or UNKNOWN), or when a status
        // call fails or throws.
        while (tasks.any { it.status == GenerateStatus.IN_PROGRESS }) {
            // Waits one second before every status call, including the first.
            delay(STATUS_POLL_DELAY_MS)
            // Ids are taken from the latest answer, so a task the server leaves out is not asked
            // about again.
            val ids = tasks.map { it.id }
            tasks = when (val result = trackStatusMapper.map(service.getMubertApi().trackStatus(body("TrackStatus", authParams() + ("tasks" to ids))))) {
                is Result.Data -> result.data
                is Result.Failure -> return@call result
            }
        }
        // Only DONE tasks become tracks. Titles count on from offset: with offset 10 and the
        // category "Chill", the first title is "Chill 11". A configured length of 30 s gives 30000
        // ms.
        Result.Data(
            tasks.filter { it.status == GenerateStatus.DONE }.mapIndexed { index, task ->
                DurationTrackData.createRemote(
                    title = "${category?.title} ${offset + index + 1}",
                    uri = Uri.parse(task.url),
                    durationMs = config.generatedTrackDurationSec * 1000L
                )
            }.filter { it.title.contains(filter, true) }
        )
    }

    /**
     * Sends license and token. An error answer is still returned to the caller but is not cached.
     */
    private suspend fun getCatalogue(): GetPlayMusicResponse =
        catalogue ?: service.getMubertApi().getPlayMusic(body("GetPlayMusic", authParams())).also {
            if (it.data != null) catalogue = it
        }

    /**
     * Depth-first search; it returns the first node whose value equals category, or null.
     */
    private fun GenericTree<TrackCategory>.find(category: TrackCategory): GenericTree<TrackCategory>? =
        if (value == category) this else children.firstNotNullOfOrNull { it.find(category) }

    private fun authParams(): Map<String, Any> = mapOf("license" to config.mubertLicence, "token" to config.mubertToken)

    private fun generationParams(playlist: String): Map<String, Any> = authParams() + mapOf(
        "playlist" to playlist,
        "duration" to config.generatedTrackDurationSec,
        "bitrate" to config.generateTrackBitrate,
        "intensity" to config.generatedTrackIntencity,
        "format" to config.generatedTrackFormat,
        "count" to config.generatedTracksAmount
    )

    /**
     * Builds the {"method", "params"} envelope that every JSON call posts.
     */
    private fun body(method: String, params: Map<String, Any>): Map<String, Any> =
        mapOf("method" to method, "params" to params)

    /**
     * HTTP errors go through the parser as the download's do; no network is a connection error.
     */
    private inline fun <T> call(block: () -> Result<T>): Result<T> = try {
        // Since call is inline, return@call inside a block returns a Failure from that block and
        // still passes through these catches.
        block()
    } catch (e: HttpException) {
        Log.w(TAG, "Mubert request failed: ${e.code()}")
        // The HTTP status code goes to the parser as the ApiException code, as server errors do in
        // the mapper.
        Result.Failure(apiExceptionParser.parse(ApiException(e.code(), e.message())))
    } catch (e: VideoEditorNetworkUnavailableException) {
        // No-network exceptions, including subclasses, become a connection failure. Any other
        // exception, such as a timeout or a parse error, leaves call uncaught.
        Result.Failure(TrackLoadingException.ConnectionError())
    }

    companion object {
        private const val TAG = "MubertTrackLoader"
        /**
         * The pause between status polls.
         */
        private const val STATUS_POLL_DELAY_MS = 1000L
    }
}
