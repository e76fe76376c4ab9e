/*
 * Renders equalizer effects as checkable thumbnails in a RecyclerView list adapter that diffs
 * items with DIFF_CALLBACK. Each bind stores the data item in the item view's tag. One shared
 * click listener reads the tag back and hands the effect to onCheckedEffectCallback, so selection
 * state lives in the submitted list rather than in the adapter. A Loading status hides the title
 * and shows a throbber.
 */
package com.fenriro.android.sdk.ve.timeline.music

import android.view.View
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.recyclerview.widget.ListAdapter
import com.fenriro.android.sdk.ve.timeline.R
import com.fenriro.android.sdk.ve.timeline.music.domain.EqualizerEffectData
import com.fenriro.android.sdk.ve.timeline.music.domain.EqualizerEffectStatus
import com.fenriro.sdk.core.domain.ImageLoader
import com.fenriro.sdk.core.ui.AbstractViewHolder
import com.fenriro.sdk.core.ui.ext.layoutInflater
import com.fenriro.sdk.core.ui.widget.CheckableEffectView
import com.fenriro.sdk.core.ui.widget.ThrobberView

class EqualizerEffectsAdapter(
    private val imageLoader: ImageLoader,
    private val onCheckedEffectCallback: (EqualizerEffectData) -> Unit
) : ListAdapter<EqualizerEffectData, EqualizerEffectsAdapter.EffectViewHolder>(DIFF_CALLBACK) {
    /**
     * The same listener is shared by every holder. A view with no EqualizerEffectData tag, such as
     * one not yet bound, ignores clicks.
     */
    private val onClickListener = View.OnClickListener { view ->
        val effectData = view.tag as? EqualizerEffectData ?: return@OnClickListener
        // An already checked effect that is uncheckable ignores further clicks
        if (effectData.effect.checked && effectData.effect.uncheckable) return@OnClickListener

        onCheckedEffectCallback(effectData)
    }

    /**
     * An inner class, so holders can reach the adapter's listener and imageLoader.
     */
    inner class EffectViewHolder(view: View) : AbstractViewHolder<EqualizerEffectData>(view) {

        init {
            containerView.setOnClickListener(onClickListener)
        }

        override fun onBind(data: EqualizerEffectData) {
            val isLoading = data.status == EqualizerEffectStatus.Loading

            containerView.findViewById<CheckableEffectView>(R.id.equalizerItemEffectView).apply {
                effect = data.effect
                val previewUri = data.effect.effect.previewUri
                // Effects without a preview image show a plain gray fill instead of a thumbnail.
                if (previewUri != null) {
                    imageLoader.loadThumbnail(
                        view = effectImage,
                        uri = previewUri,
                        placeholderRes = R.drawable.bg_effect_placeholder,
                        errorPlaceholderRes = R.drawable.bg_effect_error
                    )
                } else {
                    effectImage.setImageResource(R.color.lightGray)
                }
                // The border marks the checked effect. Rebinding after a new list is submitted
                // updates it.
                effectImage.drawBorder = data.effect.checked
                animateScale()
                isTitleVisible = !isLoading
            }

            containerView.findViewById<ThrobberView>(R.id.equalizerItemThrobber)
                .isVisible = isLoading
            // Must stay in sync with the bound item, because the click listener reports whatever
            // data this tag holds.
            containerView.tag = data
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        EffectViewHolder(parent.context.layoutInflater.inflate(R.layout.item_equalizer_effect, parent,false))

    override fun onBindViewHolder(holder: EffectViewHolder, position: Int) {
        holder.onBind(currentList[position])
    }
}
