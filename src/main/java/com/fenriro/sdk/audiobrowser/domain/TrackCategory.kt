/*
 * Parcelable node in a tree of track categories that keeps a link to its parent; every type except
 * TRACKS holds subcategories.
 */
package com.fenriro.sdk.audiobrowser.domain

import android.net.Uri
import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class TrackCategory(
    val id: Int,
    val title: String,
    val type: Type,
    val imageUri: Uri,
    private val parent: TrackCategory? = null
) : Parcelable {

    val hasParent: Boolean get() = parent != null

    val hasSubCategories: Boolean get() = type != Type.TRACKS

    enum class Type { CATEGORY, GROUPS, TRACKS }

    /**
     * Returns this category if its type matches, and otherwise searches up the parent chain.
     * Returns null when no ancestor matches.
     */
    fun getParentByType(type: TrackCategory.Type): TrackCategory? =
        if (this.type == type) this else parent?.getParentByType(type)
}
