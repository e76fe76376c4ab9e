package com.fenriro.sdk.veui.data

import com.fenriro.sdk.veui.domain.StickerBundle
import java.io.File

/**
 * Source for sticker search results and sticker file downloads.
 */
interface StickerLoader {
    /**
     * Loads a bundle of stickers based on the given query and offset.
     *
     * @param query The search query for fetching stickers.
     * @param offset The starting position for fetching stickers, used for pagination.
     * @return A [StickerBundle] containing the fetched stickers and pagination information.
     */
    @Throws(StickerLoadingException::class)
    suspend fun loadStickers(query: String, offset: Int): StickerBundle

    /**
     * Downloads a sticker file from the given URL.
     *
     * @param destinationFile The file the sticker is written to.
     * @param url The URL of the sticker file to be downloaded.
     */
    @Throws(
        StickerLoadingException.DataSourceUnavailable::class,
        StickerLoadingException.NoDataSourceConnection::class,
        StickerLoadingException.NotFound::class
    )
    /**
     * Failures surface only as the declared StickerLoadingException subtypes. LoadMore is not
     * among them.
     */
    suspend fun loadStickerFile(destinationFile: File, url: String)

}
