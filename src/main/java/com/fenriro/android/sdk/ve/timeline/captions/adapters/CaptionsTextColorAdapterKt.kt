/*
 * Compares plain colour ints for the colour adapter. Identity and content both use value equality,
 * so any changed value counts as a different item.
 */
@file:JvmName("CaptionsTextColorAdapterKt")

package com.fenriro.android.sdk.ve.timeline.captions.adapters

import androidx.recyclerview.widget.DiffUtil

// TODO payload update?
internal val DIFF_CALLBACK = object : DiffUtil.ItemCallback<Int>() {
    override fun areContentsTheSame(oldItem: Int, newItem: Int) = oldItem == newItem

    override fun areItemsTheSame(oldItem: Int, newItem: Int) = oldItem == newItem
}
