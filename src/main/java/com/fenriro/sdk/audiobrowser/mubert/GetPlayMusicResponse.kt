package com.fenriro.sdk.audiobrowser.mubert

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * The server's music catalogue: categories, each with its groups, or an error.
 */
data class GetPlayMusicResponse(val data: Data?, val error: ErrorData?)

@JsonClass(generateAdapter = true)
data class Data(val categories: List<Category>)

@JsonClass(generateAdapter = true)
data class Category(@Json(name = "category_id") val categoryId: Int, val name: String, val playlist: String, val groups: List<Group>)

/**
 * A group of a category: the playlist that tracks are generated from.
 */
data class Group(@Json(name = "group_id") val groupId: Int, val name: String, val playlist: String)

/**
 * The answer to a generation request: the started tasks, or an error.
 */
typealias RequestTrackResponse = TrackStatusResponse
