/*
 * Turns the catalogue answer into a Result. It gives a category tree when data is present, the
 * parsed server error when only error is present, and an Unknown failure when the answer holds
 * neither.
 */
package com.fenriro.sdk.audiobrowser.domain

import android.content.Context
import android.net.Uri
import com.fenriro.sdk.audiobrowser.R
import com.fenriro.sdk.audiobrowser.data.Result
import com.fenriro.sdk.audiobrowser.data.TrackLoadingException
import com.fenriro.sdk.audiobrowser.mubert.ApiException
import com.fenriro.sdk.audiobrowser.mubert.GetPlayMusicResponse
import com.fenriro.sdk.core.collection.GenericTree

/**
 * Maps the catalogue to a tree under an unnamed root: categories (GROUPS) hold their groups
 * (TRACKS). The server gives no covers, so each category shows the placeholder image.
 */
internal class GetPlayMusicMapper(
    private val apiExceptionParser: ApiExceptionParser,
    private val context: Context
) : Mapper<GetPlayMusicResponse, GenericTree<TrackCategory>> {

    override fun map(params: GetPlayMusicResponse): Result<GenericTree<TrackCategory>> = when {
        // When data and error are both set, data takes precedence and the error is ignored.
        params.data != null -> {
            // One placeholder uri is built per call and shared by every node in the tree.
            val image = Uri.parse("android.resource://${context.packageName}/${R.drawable.ic_category_placeholder}")
            // The root only holds the categories; MubertTrackLoader lists the root's children when
            // no category is given.
            val root = GenericTree(TrackCategory(0, "", TrackCategory.Type.CATEGORY, Uri.EMPTY))
            params.data.categories.forEach { category ->
                val categoryNode = GenericTree(TrackCategory(category.categoryId, category.name, TrackCategory.Type.GROUPS, image))
                // A category with no groups still becomes a node, with no children.
                category.groups.forEach { group ->
                    categoryNode.children += GenericTree(
                        TrackCategory(group.groupId, group.name, TrackCategory.Type.TRACKS, image, categoryNode.value)
                    )
                }
                root.children += categoryNode
            }
            Result.Data(root)
        }
        // The error is wrapped as an ApiException so it goes through the same parser as the
        // loader's HTTP failures.
        params.error != null -> Result.Failure(apiExceptionParser.parse(ApiException(params.error.code, params.error.text)))
        else -> Result.Failure(TrackLoadingException.Unknown())
    }
}
