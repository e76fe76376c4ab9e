/*
 * Feeds effects into a RecyclerView, picking each row's layout from the effect's typeId and
 * binding the effect, its preview thumbnail and the action callback to an ActionableEffectView.
 * Lists are handed over with submitList, and ListAdapter compares them through DIFF_CALLBACK to
 * decide which rows to add, move or rebind. Visual and time rows share one holder type, while mask
 * rows also drive a downloading animation and a download button from the effect's download state.
 */
package com.fenriro.sdk.veui.ui

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.view.isVisible
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import com.airbnb.lottie.LottieAnimationView
import com.fenriro.sdk.core.domain.ImageLoader
import com.fenriro.sdk.core.effects.Effect
import com.fenriro.sdk.core.effects.shouldBeDownloaded
import com.fenriro.sdk.core.ui.AbstractViewHolder
import com.fenriro.sdk.core.ui.ext.layoutInflater
import com.fenriro.sdk.core.ui.widget.BorderedImageView
import com.fenriro.sdk.veui.R
import com.fenriro.sdk.veui.ui.widget.ActionableEffectView
import com.fenriro.sdk.veui.ui.widget.ActionableViewCallback

/**
 * Row identity is typeId, path and title together, and full equality decides whether a row
 * rebinds. Two effects matching on all three but differing elsewhere, for example in
 * isDownloading, count as the same row with changed content, so that row updates in place instead
 * of being removed and re-added.
 */
private val DIFF_CALLBACK = object : DiffUtil.ItemCallback<Effect>() {
    override fun areItemsTheSame(oldItem: Effect, newItem: Effect) =
        oldItem.typeId == newItem.typeId && oldItem.path == newItem.path && oldItem.title == newItem.title

    override fun areContentsTheSame(oldItem: Effect, newItem: Effect) = oldItem == newItem
}

class ActionableEffectsAdapter :
    ListAdapter<Effect, AbstractViewHolder<Effect>>(DIFF_CALLBACK) {

    /**
     * Read only when a holder is created, so changing it later leaves existing holders on the old
     * callback.
     */
    var effectCallback: ActionableViewCallback? = null
    /**
     * Read at each bind; while it is null, no previews are loaded.
     */
    var imageLoader: ImageLoader? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AbstractViewHolder<Effect> {
        // viewType is the effect's typeId from getItemViewType; only 1001, 2001 and 2002 have
        // layouts here, and any other typeId in the list throws when its row is created.
        return when (viewType) {
            1001 -> MaskViewHolder(
                parent.context.layoutInflater.inflate(R.layout.item_actionable_mask_effect, parent, false),
                effectCallback
            )
            2001 -> EffectViewHolder(
                parent.context.layoutInflater.inflate(R.layout.item_actionable_visual_effect, parent, false),
                effectCallback
            )
            2002 -> EffectViewHolder(
                parent.context.layoutInflater.inflate(R.layout.item_actionable_time_effect, parent, false),
                effectCallback
            )
            else -> throw IllegalArgumentException("Unknown view type")
        }
    }

    override fun getItemViewType(position: Int): Int {
        return currentList[position].typeId
    }

    override fun onBindViewHolder(holder: AbstractViewHolder<Effect>, position: Int) {
        val item = currentList[position]
        holder.onBind(item)
    }

    fun clear() {
        submitList(emptyList())
        notifyDataSetChanged()
    }

    inner class EffectViewHolder(
        view: View,
        private val actionCallback: ActionableViewCallback?
    ) : AbstractViewHolder<Effect>(view) {

        /**
         * The cast fails if the inflated layout's root is not an ActionableEffectView.
         */
        private val effectView = view as ActionableEffectView

        override fun onBind(data: Effect) {
            with(effectView) {
                setEffect(data)
                data.previewUri?.let { previewUrl ->
                    val imageLoader = imageLoader
                    imageLoader?.loadThumbnail(
                        findViewById<BorderedImageView>(R.id.effectImageView),
                        previewUrl,
                        R.drawable.bg_effect_placeholder,
                        R.drawable.bg_effect_error
                    )
                }
                callback = actionCallback
            }
        }
    }

    inner class MaskViewHolder(
        view: View,
        private val actionCallback: ActionableViewCallback?
    ) : AbstractViewHolder<Effect>(view) {

        private val effectView = view as ActionableEffectView

        override fun onBind(data: Effect) {
            with(effectView) {
                setEffect(data)
                data.previewUri?.let { previewUrl ->
                    val imageLoader = imageLoader
                    imageLoader?.loadThumbnail(
                        findViewById<BorderedImageView>(R.id.effectImageView),
                        previewUrl,
                        R.drawable.bg_effect_placeholder,
                        R.drawable.bg_effect_error
                    )
                }
                callback = actionCallback

                // Only effects that still need downloading show download controls: while
                // downloading, the animation plays and the button is hidden; otherwise the button
                // shows and the animation stops. Every branch sets both views, because a recycled
                // row keeps whatever state the previous item left on them.
                if (data.shouldBeDownloaded()) {
                    val downloadingAnimation = findViewById<LottieAnimationView>(R.id.downloadingAnimationView)
                    downloadingAnimation.isVisible = data.isDownloading
                    if (data.isDownloading) {
                        findViewById<LottieAnimationView>(R.id.downloadingAnimationView).playAnimation()
                        findViewById<ImageView>(R.id.effectDownloadBtn).apply {
                            visibility = View.GONE
                        }
                    } else {
                        findViewById<LottieAnimationView>(R.id.downloadingAnimationView).cancelAnimation()
                        findViewById<ImageView>(R.id.effectDownloadBtn).apply {
                            visibility = View.VISIBLE
                        }
                    }
                } else {
                    findViewById<ImageView>(R.id.effectDownloadBtn).apply {
                        visibility = View.GONE
                    }
                    findViewById<LottieAnimationView>(R.id.downloadingAnimationView).apply {
                        isVisible = false
                    }
                    findViewById<LottieAnimationView>(R.id.downloadingAnimationView).cancelAnimation()
                }
            }
        }
    }
}
