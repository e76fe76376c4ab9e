/*
 * Fetches pages of stickers from the Giphy API and downloads sticker files, turning each failure
 * into a StickerLoadingException. loadStickers picks trending or search, keeps only gifs with both
 * a preview URL and an original URL, and passes the page's pagination along. loadStickerFile
 * streams the body to disk on the IO dispatcher and deletes the partial file if anything fails.
 * Coroutine cancellation is rethrown unchanged in both methods, so it never shows up as a loading
 * error.
 */
package com.fenriro.sdk.veui.data.stickers

import com.fenriro.sdk.core.ext.isNetworkUnavailableError
import com.fenriro.sdk.veui.data.StickerLoader
import com.fenriro.sdk.veui.data.StickerLoadingException
import com.fenriro.sdk.veui.domain.Sticker
import com.fenriro.sdk.veui.domain.StickerBundle
import com.fenriro.sdk.veui.domain.StickerPaginationResult
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import retrofit2.HttpException
import java.io.File
import java.io.IOException

/**
 * Finds stickers on Giphy with the content [rating]: a search for a query, the trending ones for
 * an empty query, [PAGE_SIZE] a page.
 */
class GiphyStickerLoader(
    private val giphyStickerApi: GiphyStickerApi,
    private val rating: String
) : StickerLoader {

    override suspend fun loadStickers(query: String, offset: Int): StickerBundle {
        val response = try {
            // A blank query such as "  " asks for trending stickers, not a search.
            if (query.isBlank()) {
                giphyStickerApi.trending(offset, PAGE_SIZE, rating)
            } else {
                giphyStickerApi.search(query, offset, PAGE_SIZE, rating)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            throw e.toLoadingException(offset)
        }
        // Gifs missing either URL are dropped, so a page may hold fewer than PAGE_SIZE stickers.
        val stickers = response.data.mapNotNull { gif ->
            val preview = gif.images.preview?.url ?: return@mapNotNull null
            val original = gif.images.original?.url ?: return@mapNotNull null
            Sticker(gif.id, gif.title, preview, original)
        }
        // An empty result counts as NotFound only on the first page; an empty later page returns
        // an empty bundle.
        if (stickers.isEmpty() && offset == 0) {
            throw StickerLoadingException.NotFound
        }
        return StickerBundle(
            stickers,
            response.pagination?.let { StickerPaginationResult(it.totalCount, it.count, it.offset) }
        )
    }

    override suspend fun loadStickerFile(destinationFile: File, url: String) {
        try {
            val body = giphyStickerApi.download(url)
            withContext(Dispatchers.IO) {
                body.use { source -> destinationFile.outputStream().use { source.byteStream().copyTo(it) } }
            }
        } catch (e: Exception) {
            // This runs on cancellation too, so no half-written file is left behind.
            destinationFile.delete()
            throw when {
                e is CancellationException -> e
                e is HttpException && e.code() == HTTP_NOT_FOUND -> StickerLoadingException.NotFound
                e.isNetworkUnavailableError() || e is IOException -> StickerLoadingException.NoDataSourceConnection
                else -> StickerLoadingException.DataSourceUnavailable
            }
        }
    }

    /**
     * A refused key finds nothing; no network is no connection; other failures lose the source,
     * or only the next page when some are shown.
     */
    private fun Exception.toLoadingException(offset: Int): StickerLoadingException = when {
        this is StickerLoadingException -> this
        this is HttpException && (code() == HTTP_UNAUTHORIZED || code() == HTTP_FORBIDDEN) -> StickerLoadingException.NotFound
        // For example, an IOException at offset 50 gives LoadMore, while at offset 0 it gives
        // NoDataSourceConnection.
        isNetworkUnavailableError() || this is IOException ->
            if (offset == 0) StickerLoadingException.NoDataSourceConnection else StickerLoadingException.LoadMore
        offset > 0 -> StickerLoadingException.LoadMore
        else -> StickerLoadingException.DataSourceUnavailable
    }

    private companion object {
        const val PAGE_SIZE = 50
        const val HTTP_UNAUTHORIZED = 401
        const val HTTP_FORBIDDEN = 403
        const val HTTP_NOT_FOUND = 404
    }
}
