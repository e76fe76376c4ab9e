/*
 * Loads the device's audio tracks from two sources: files under the draft manager's audio
 * directory and MediaStore entries marked as music. It merges them, drops duplicate URIs and
 * caches the result until a reload is flagged. loadTracks serves the cache filtered by title.
 * requestUpdates watches both sources and flags a reload whenever its callback returns true, and
 * cancelUpdateListener removes those watchers. The flag starts true, so the first call always
 * loads.
 */
package com.fenriro.sdk.audiobrowser.data

import android.content.Context
import android.database.ContentObserver
import android.database.Cursor
import android.net.Uri
import android.os.FileObserver
import android.provider.MediaStore
import android.util.Log
import androidx.core.net.toUri
import com.fenriro.sdk.audiobrowser.domain.DurationTrackData
import com.fenriro.sdk.audiobrowser.domain.TrackCategory
import com.fenriro.sdk.audiobrowser.domain.TrackLoader
import com.fenriro.sdk.core.SupportedMediaResourceType
import com.fenriro.sdk.core.data.DraftManager
import com.fenriro.sdk.core.data.FileObserverFactory
import com.fenriro.sdk.core.data.SortOrder
import com.fenriro.sdk.core.data.TrackType
import com.fenriro.sdk.core.ext.search
import com.fenriro.sdk.core.media.DurationExtractor
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * TrackLoader implementation for device audio content
 */
class DeviceTrackLoader(
    private val context: Context,
    private val draftManager: DraftManager,
    private val audioDurationExtractor: DurationExtractor
) : TrackLoader {

    companion object {
        private const val TAG = "DeviceTrackLoader"
        /**
         * These INDEX_ constants hold column names, not positions; getColumnIndex turns them into
         * positions when each row is read.
         */
        private const val INDEX_TRACK_DISPLAY_NAME = MediaStore.Audio.Media.DISPLAY_NAME
        private const val INDEX_TRACK_ARTIST = MediaStore.Audio.Media.ARTIST
        private const val INDEX_TRACK_DATA = MediaStore.Audio.Media.DATA
        private const val INDEX_TRACK_DURATION = MediaStore.Audio.Media.DURATION
        private const val INDEX_TRACK_DATE = MediaStore.Audio.Media.DATE_ADDED
        /**
         * Keeps only rows whose IS_MUSIC value is nonzero.
         */
        private const val CONTENT_SELECTION = "${MediaStore.Audio.Media.IS_MUSIC} != 0"
        private val INDEX_CONTENT_URI: Uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
    }

    override val hasCategories: Boolean = false

    private val projections: Array<out String> = arrayOf(
        INDEX_TRACK_DISPLAY_NAME,
        INDEX_TRACK_DATA,
        INDEX_TRACK_DURATION,
        INDEX_TRACK_DATE,
        INDEX_TRACK_ARTIST,
    )

    private var contentObserver: ContentObserver? = null
    private var audioDirFileObserver: FileObserver? = null

    private var mediaProviderTrackList: List<DurationTrackData> = emptyList()
    private var audioDirTrackList: List<DurationTrackData> = emptyList()
    private var recentTrackList: List<DurationTrackData> = emptyList()
    /**
     * Written from observer callbacks, which run on other threads, and read in loadTracks, so
     * volatile makes each write visible to the next load.
     */
    @Volatile
    private var shouldReloadTrackList = true


    override suspend fun loadCategories(
        category: TrackCategory?,
        sortOder: SortOrder,
        filter: String
    ) = throw UnsupportedOperationException("${this::class.java.name} has no categories")


    /**
     * category, type, offset and limit are not used; the whole filtered list is returned in one
     * result.
     */
    override suspend fun loadTracks(
        category: TrackCategory?,
        type: TrackType,
        sortOder: SortOrder,
        filter: String,
        offset: Int,
        limit: Int
    ): Result<List<DurationTrackData>> {
        return try {
            // The merged list is cached and rebuilt only after an observer sets the flag; if any
            // load throws, the flag is set back to true and the next call retries.
            if (shouldReloadTrackList) {
                shouldReloadTrackList = false
                audioDirTrackList = loadTracksFromAudioDir()
                mediaProviderTrackList = loadTracksFromDevice(sortOder)
                // distinctBy keeps the first item for each URI, so an audio-dir file that
                // MediaStore also indexes appears once, with the directory's entry (title without
                // extension) winning over the MediaStore one.
                recentTrackList = (audioDirTrackList + mediaProviderTrackList).distinctBy {
                    it.uri
                }
            }
            // Filtering runs on every call against the cached list, so changing the filter never
            // triggers a reload.
            Result.Data(recentTrackList.filter { it.title.search(filter) })
        } catch (throwable: Throwable) {
            Log.w(TAG, throwable)
            shouldReloadTrackList = true
            // The real cause is only logged; callers always get the same Unknown failure.
            Result.Failure(TrackLoadingException.Unknown())
        }
    }

    override fun requestUpdates(onNewDataAvailable: () -> Boolean) {
        contentObserver = object : ContentObserver(null) {

            override fun onChange(selfChange: Boolean) {
                // If the callback returns false, the cache is kept and later loads return the old
                // list.
                if (onNewDataAvailable()) {
                    shouldReloadTrackList = true
                }
            }

            // Returning true means changes made through this app's own resolver are also reported.
            override fun deliverSelfNotifications() = true
        }
        context.contentResolver.registerContentObserver(
            INDEX_CONTENT_URI,
            true,
            contentObserver!!
        )

        audioDirFileObserver = FileObserverFactory.createInstance(
            draftManager.getStorageProvider().getAudioDir(),
            FileObserver.CLOSE_WRITE or FileObserver.DELETE
        ) { _, _ ->
            if (onNewDataAvailable()) {
                shouldReloadTrackList = true
            }
        }
        audioDirFileObserver!!.startWatching()
    }

    override fun cancelUpdateListener() {
        contentObserver?.let { context.contentResolver.unregisterContentObserver(it) }
        contentObserver = null
        audioDirFileObserver?.stopWatching()
        audioDirFileObserver = null
    }

    private suspend fun loadTracksFromDevice(sortOder: SortOrder): List<DurationTrackData> = withContext(Dispatchers.IO) {
        val cursor = context.contentResolver.query(
            INDEX_CONTENT_URI,
            projections,
            CONTENT_SELECTION,
            null,
            getSortedOrderFromFilter(sortOder)
        ) ?: return@withContext emptyList()

        return@withContext cursor.use {
            // The sequence hands back the same cursor each time; because it is lazy, each row is
            // mapped before the next moveToNext, and toList runs inside use so the cursor closes
            // only after all rows are read.
            generateSequence { if (cursor.moveToNext()) cursor else null }
                .mapNotNull { it.toDurationTrackData() }
                .toList()
        }
    }

    private suspend fun loadTracksFromAudioDir(): List<DurationTrackData> = withContext(Dispatchers.IO) {
        // walk also descends into subdirectories, and the file type is decided from the name
        // alone.
        draftManager.getStorageProvider().getAudioDir().walk()
            .filter { SupportedMediaResourceType.findType(it.name) == SupportedMediaResourceType.AUDIO }
            .mapNotNull {
                // A file whose duration fails with IllegalArgumentException or IOException is
                // skipped; any other exception escapes to loadTracks and fails the whole load.
                try {
                    DurationTrackData.createLocal(
                        title = it.nameWithoutExtension,
                        uri = it.toUri(),
                        duration = audioDurationExtractor.extractDurationMilliSec(filePath = it.path)
                    )
                } catch (e: IllegalArgumentException) {
                    Log.w(TAG, "DurationExtractor exception: ${e.message}")
                    null
                } catch (e: IOException) {
                    Log.w(TAG, "DurationExtractor exception: ${e.message}")
                    null
                }
            }
            .toList()
    }

    private fun Cursor.toDurationTrackData(): DurationTrackData {
        val uri = "file://${getString(getColumnIndex(INDEX_TRACK_DATA))}"
        val title = getString(getColumnIndex(INDEX_TRACK_DISPLAY_NAME))
        val artistIndex = getColumnIndex(INDEX_TRACK_ARTIST)
        // A null artist column gives a null authorName instead of a string.
        val artist = when {
            isNull(artistIndex) -> null
            else -> getString(artistIndex)
        }
        return DurationTrackData.createLocal(
            title = title,
            uri = uri.toUri(),
            duration = getLong(getColumnIndex(INDEX_TRACK_DURATION)),
            authorName = artist
        )
    }

    /**
     * The order clause is the date_added column plus SortOrder's string form; NONE returns null,
     * which leaves the provider's default order.
     */
    private fun getSortedOrderFromFilter(sortOrder: SortOrder): String? =
        if (sortOrder != SortOrder.NONE) "$INDEX_TRACK_DATE $sortOrder" else null

}
