/*
 * Lists sticker previews as a mix of square GIF cells and progress cells, driven by a list of
 * StickerStatus. A Success item binds a GIF ImageView through imageLoader, and an InProgress item
 * shows a progress layout with no data. Once a preview loads, the loaded resource and the sticker
 * are stored in the view's tags. A click builds StickerEffectCreationParams from the clicked view
 * and hands the result, possibly null, to onStickerClickCallback. itemSize must be set before
 * cells are created, because each GIF cell takes its size at creation time.
 */
package com.fenriro.sdk.veui.ui.sticker

import android.annotation.SuppressLint
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.ListAdapter
import com.fenriro.sdk.core.domain.ImageLoader
import com.fenriro.sdk.core.ui.AbstractViewHolder
import com.fenriro.sdk.core.ui.ext.getLayoutInflater
import com.fenriro.sdk.veui.R
import com.fenriro.sdk.veui.domain.StickerEffectCreationParams
import kotlinx.android.extensions.LayoutContainer

internal class EditorStickersAdapter(
    private val imageLoader: ImageLoader,
    private val onStickerClickCallback: (StickerEffectCreationParams?) -> Unit
) : ListAdapter<StickerStatus, AbstractViewHolder<*>>(DIFF_CALLBACK) {

    /**
     * Side length in pixels for GIF cells; with the default 0, the cells have zero size.
     */
    var itemSize: Int = 0

    /**
     * One shared listener for all cells; the clicked view is passed so its tags can be read.
     */
    private val onClickListener = View.OnClickListener { updateView ->
        val effectParams = StickerEffectCreationParams.create(updateView)

        onStickerClickCallback(effectParams)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AbstractViewHolder<*> {
        return when (viewType) {
            VIEW_TYPE_GIF -> {
                // The layout params are replaced with itemSize by itemSize, overriding the size
                // given in the layout.
                val gifView =
                    parent.context.getLayoutInflater()
                        .inflate(R.layout.item_editor_sticker, parent, false)
                        .also {
                            // restrict to square shape
                            it.layoutParams =
                                ViewGroup.LayoutParams(itemSize, itemSize)
                        } as ImageView
                StickerViewHolder(gifView)
            }
            VIEW_TYPE_PROGRESS -> {
                val progressView =
                    parent.context.getLayoutInflater()
                        .inflate(R.layout.item_editor_gif_progress, parent, false)
                ProgressViewHolder(progressView)
            }
            else -> throw IllegalArgumentException("Unknown view type of sticker view holder")
        }
    }

    override fun onBindViewHolder(holder: AbstractViewHolder<*>, position: Int) {
        if (holder is StickerViewHolder) {
            // The cast holds because getItemViewType maps only Success items to VIEW_TYPE_GIF, the
            // only type that creates a StickerViewHolder.
            val data = currentList[position] as StickerStatus.Success
            holder.onBind(data)
        }
    }

    override fun getItemViewType(position: Int): Int {
        // There is no else branch, so StickerStatus must be a sealed type with exactly these two
        // subtypes.
        return when (currentList[position]) {
            is StickerStatus.Success -> {
                VIEW_TYPE_GIF
            }
            is StickerStatus.InProgress -> {
                VIEW_TYPE_PROGRESS
            }
        }
    }

    inner class StickerViewHolder(override val containerView: View) :
        AbstractViewHolder<StickerStatus.Success>(containerView), LayoutContainer {

        @SuppressLint("CheckResult")
        override fun onBind(data: StickerStatus.Success) {
            (itemView as ImageView).apply {

                // Holders are recycled, so the tags are cleared first; otherwise a click before
                // the new load finishes would read the previous sticker.
                setTag(R.id.tag_editor_sticker_resource, null)
                setTag(R.id.tag_editor_sticker_data, null)

                setImageResource(R.drawable.ic_gif_placeholder)

                // load gif preview and keep the loaded resource with sticker data in view tags
                imageLoader.loadGif(
                    this,
                    Uri.parse(data.sticker.previewUrl)
                ) { resource ->
                    setTag(R.id.tag_editor_sticker_resource, resource)
                    // The tags are only filled after loading, so a click before the preview
                    // arrives reads both tags as null.
                    setTag(R.id.tag_editor_sticker_data, data.sticker)
                }

                setOnClickListener(onClickListener)
            }
        }
    }

    class ProgressViewHolder(view: View) :
        AbstractViewHolder<Nothing>(view) {

        /**
         * Nothing has no instances, so this method can never be called with data.
         */
        override fun onBind(data: Nothing) {
            // nothing to display
        }
    }

    companion object {

        /**
         * Any value not listed here makes onCreateViewHolder throw.
         */
        const val VIEW_TYPE_GIF = 1
        const val VIEW_TYPE_PROGRESS = 3
    }
}
