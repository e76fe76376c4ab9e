package com.fenriro.sdk.veui.data.stickers

import com.squareup.moshi.Json

/**
 * The pagination object of a Giphy search answer.
 */
data class StickerPaginationDTO(
    @Json(name = "total_count")
    val totalCount: Int,
    @Json(name = "count")
    val count: Int,
    @Json(name = "offset")
    val offset: Int
)
