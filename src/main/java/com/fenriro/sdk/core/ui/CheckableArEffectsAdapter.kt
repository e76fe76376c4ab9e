/*
 * Shows CheckableArEffect items in a RecyclerView, inflating each row from the layout id passed to
 * the constructor. ListAdapter diffs each submitted list with DIFF_CALLBACK. Each bind stores the
 * item in the row's tag, resolves a preview URI and sets the download controls. One click listener
 * per holder reads that tag and reports either a download request or a selection through
 * ActionCallback. Set actionCallback before rows are created, because holders copy it once;
 * imageLoader is read again on every bind.
 */
package com.fenriro.sdk.core.ui

import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.URLUtil
import android.widget.ImageView

import androidx.core.view.isVisible
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

import com.airbnb.lottie.LottieAnimationView
import com.fenriro.sdk.arcloud.data.source.model.ArEffect
import com.fenriro.sdk.core.domain.ImageLoader
import com.fenriro.sdk.core.effects.CheckableArEffect
import com.fenriro.sdk.core.ui.ext.getLayoutInflater
import com.fenriro.sdk.core.ui.widget.BorderedImageView
import com.fenriro.sdk.core.ui.widget.CheckableArEffectView

import java.io.File

import kotlinx.android.extensions.LayoutContainer

/**
 * Effects are the same item when their names (the AR cloud key) match.
 */
private val DIFF_CALLBACK = object : DiffUtil.ItemCallback<CheckableArEffect>() {
    // Identity is the effect name alone, so a change in any other field counts as an update of the
    // same row, which areContentsTheSame then decides.
    override fun areItemsTheSame(oldItem: CheckableArEffect, newItem: CheckableArEffect) =
        oldItem.arEffect.name == newItem.arEffect.name

    override fun areContentsTheSame(oldItem: CheckableArEffect, newItem: CheckableArEffect) = oldItem == newItem
}

/**
 * Adapter for selectable [ArEffect]s
 */
class CheckableArEffectsAdapter(
    private val effectLayoutId: Int
) : ListAdapter<CheckableArEffect, CheckableArEffectsAdapter.MaskEffectViewHolder>(DIFF_CALLBACK) {
    init {
        setHasStableIds(true)
    }

    var actionCallback: ActionCallback? = null
    var imageLoader: ImageLoader? = null

    fun clear() {
        submitList(emptyList())
    }

    /**
     * The first item's typeId stands for the whole list; an empty list gives null.
     */
    fun getTypeId(): Int? {
        return if(currentList.isEmpty()) {
            null
        } else {
            currentList[0].arEffect.typeId
        }
    }

    fun getCheckedEffect(): CheckableArEffect? = currentList.firstOrNull { it.checked }

    /**
     * True only when some item is checked and its effect uri is non-null and non-empty; no checked
     * item or a null uri gives false.
     */
    fun isArEffectChecked(): Boolean = getCheckedEffect()?.arEffect?.uri?.isNotEmpty() ?: false

    /**
     * Stable ids come from the item's hashCode widened to Long.
     */
    override fun getItemId(position: Int): Long = getItem(position).hashCode().toLong()

    /**
     * The current actionCallback is captured here, so holders created before it is assigned keep a
     * null callback and their clicks report nothing.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MaskEffectViewHolder =
        MaskEffectViewHolder(
            parent.context.getLayoutInflater().inflate(effectLayoutId, parent, false),
            actionCallback
        )

    override fun onBindViewHolder(holder: MaskEffectViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

    inner class MaskEffectViewHolder(
        view: View,
        callback: ActionCallback?
    ) : RecyclerView.ViewHolder(view), LayoutContainer {

        /**
         * The inflated layout root must be a CheckableArEffectView, or creating the holder throws
         * ClassCastException.
         */
        private val effectView: CheckableArEffectView = view as CheckableArEffectView

        override val containerView: View
            get() = itemView

        fun bind(checkableArEffect: CheckableArEffect) {
            // The tag holds the bound item, so the listener set once in init sees the current item
            // after the row is recycled.
            containerView.tag = checkableArEffect

            val imgUrl = if (URLUtil.isNetworkUrl(checkableArEffect.arEffect.preview)) {
                if (checkableArEffect.arEffect.preview != null)
                    Uri.parse(checkableArEffect.arEffect.preview)
                else
                    Uri.EMPTY
            } else
                if (checkableArEffect.arEffect.preview != null)
                    when (checkableArEffect.arEffect.typeId) {
                        1000 -> {
                            Uri.parse(checkableArEffect.arEffect.preview)
                        }
                        1001 -> {
                            Uri.fromFile(File(checkableArEffect.arEffect.preview))
                        }
                        else -> {
                            Uri.EMPTY
                        }
                    }
                else {
                    Uri.EMPTY
                }

            // An empty URI shows the static background without calling the loader; with no
            // imageLoader set, a non-empty URI loads nothing.
            if (imgUrl == Uri.EMPTY) {
                containerView.findViewById<BorderedImageView>(R.id.effectImageView).setImageResource(R.drawable.bg_effect_normal)
            } else {
                imageLoader?.loadThumbnail(
                    view = containerView.findViewById<BorderedImageView>(R.id.effectImageView),
                    uri = imgUrl,
                    placeholderRes = R.drawable.bg_effect_placeholder,
                    errorPlaceholderRes = R.drawable.bg_effect_error
                )
            }

            effectView.setEffect(checkableArEffect)
            effectView.animateScale()

            // Download controls appear only when the effect uri is a network URL. While
            // isDownloading, the animation plays and the button is hidden; otherwise the animation
            // is cancelled and the button shown.
            if (URLUtil.isNetworkUrl(checkableArEffect.arEffect.uri)) {
                effectView.findViewById<LottieAnimationView>(R.id.downloadingAnimationView).isVisible = checkableArEffect.isDownloading
                if (checkableArEffect.isDownloading) {
                    effectView.findViewById<LottieAnimationView>(R.id.downloadingAnimationView).playAnimation()
                    effectView.findViewById<ImageView>(R.id.effectDownloadBtn).visibility = View.GONE
                } else {
                    effectView.findViewById<LottieAnimationView>(R.id.downloadingAnimationView).cancelAnimation()
                    effectView.findViewById<ImageView>(R.id.effectDownloadBtn).visibility = View.VISIBLE
                }
            } else {
                // A local effect hides both controls and stops any animation left over from the
                // row's previous item.
                effectView.findViewById<ImageView>(R.id.effectDownloadBtn).visibility = View.GONE
                effectView.findViewById<LottieAnimationView>(R.id.downloadingAnimationView).isVisible = false
                effectView.findViewById<LottieAnimationView>(R.id.downloadingAnimationView).cancelAnimation()
            }
        }

        init {
            effectView.setOnClickListener {
                val maskEffect = containerView.tag as? CheckableArEffect
                maskEffect?.let {
                    // A network-URL effect requests a download at the holder's adapter position
                    // instead of being selected.
                    if (URLUtil.isNetworkUrl(it.arEffect.uri)) {
                        callback?.onStartDownloading(it, adapterPosition)
                    } else {
                        // When the item is already checked and its uncheckable flag is set, the
                        // click is dropped without a callback.
                        if (it.checked && it.uncheckable) return@setOnClickListener
                        callback?.onEffectSelected(it)
                    }
                }
            }
        }
    }

    interface ActionCallback {
        fun onStartDownloading(checkableEffect: CheckableArEffect, position: Int)
        fun onCancelDownloading(checkableEffect: CheckableArEffect)
        fun onEffectSelected(checkableEffect: CheckableArEffect)
    }
}
