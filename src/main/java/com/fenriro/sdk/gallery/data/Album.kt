/*
 * Holds one album entry (source Uri, title, item count, parent flag and optional validation
 * result) and compares entries by all five values.
 */
package com.fenriro.sdk.gallery.data

import android.net.Uri
import com.fenriro.sdk.core.data.MediaValidationResultType

data class Album(
    val sourceUri: Uri,
    val title: String,
    val itemsCount: Int,
    val isParent: Boolean = false,
    val validationResult: MediaValidationResultType? = null,
) {
    /**
     * Two albums are equal only when all five properties match; the identity check short-circuits
     * first.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Album) return false

        if (sourceUri != other.sourceUri) return false
        if (title != other.title) return false
        if (itemsCount != other.itemsCount) return false
        if (isParent != other.isParent) return false
        if (validationResult != other.validationResult) return false
        return true
    }

    /**
     * Mixes the fields in equals order with the 31 multiplier; isParent adds 1 or 0 and a null
     * validation result adds 0.
     */
    override fun hashCode(): Int {
        var result = sourceUri.hashCode()
        result = 31 * result + title.hashCode()
        result = 31 * result + itemsCount
        result = 31 * result + (if (isParent) 1 else 0)
        result = 31 * result + (validationResult?.hashCode() ?: 0)
        return result
    }
}
