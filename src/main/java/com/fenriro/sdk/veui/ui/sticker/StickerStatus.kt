package com.fenriro.sdk.veui.ui.sticker

import androidx.recyclerview.widget.DiffUtil
import com.fenriro.sdk.veui.domain.Sticker

/**
 * A row of the stickers grid: a found sticker, or the progress row while a page loads.
 */
internal sealed class StickerStatus {
    data class Success(val sticker: Sticker) : StickerStatus()
    object InProgress : StickerStatus()
}

internal val DIFF_CALLBACK = object : DiffUtil.ItemCallback<StickerStatus>() {
    override fun areItemsTheSame(oldItem: StickerStatus, newItem: StickerStatus) = when {
        oldItem is StickerStatus.Success && newItem is StickerStatus.Success -> oldItem.sticker.id == newItem.sticker.id
        else -> oldItem === newItem
    }

    override fun areContentsTheSame(oldItem: StickerStatus, newItem: StickerStatus) = oldItem == newItem
}
