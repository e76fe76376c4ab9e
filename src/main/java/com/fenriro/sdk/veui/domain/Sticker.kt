package com.fenriro.sdk.veui.domain

/**
 * A sticker found by a search: [previewUrl] shows it in the list, [originalUrl] is the full
 * resolution file.
 */
data class Sticker(
    val id: String,
    val title: String,
    val previewUrl: String,
    val originalUrl: String
)

/**
 * Where a page of search results stands: [offset] of its first item, [count] items in it, of
 * [totalCount] found.
 */
data class StickerPaginationResult(
    val totalCount: Int,
    val count: Int,
    val offset: Int
)
