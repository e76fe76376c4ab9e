package com.fenriro.sdk.veui.ui.drafts

import androidx.recyclerview.widget.DiffUtil
import com.fenriro.sdk.core.data.Draft

/**
 * The drafts list's item comparison: one draft is the same item as long as its folder is, and its
 * content is unchanged while the data class is equal.
 */
internal val DIFF_CALLBACK = object : DiffUtil.ItemCallback<Draft>() {
    override fun areItemsTheSame(oldItem: Draft, newItem: Draft): Boolean = oldItem.sameAs(newItem)

    override fun areContentsTheSame(oldItem: Draft, newItem: Draft): Boolean = oldItem == newItem
}
