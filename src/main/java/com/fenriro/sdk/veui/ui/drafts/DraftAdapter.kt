/*
 * Shows drafts in a RecyclerView list. Each row is inflated from item_draft and filled by
 * DraftViewHolder, and taps on a row are passed to the two callbacks given to the constructor.
 * Each holder registers its click listeners once, and they read the current Draft from
 * itemView.tag, which onBind writes last, so a recycled row reports the draft it now shows. Item
 * IDs come from each draft's creation timestamp.
 */
package com.fenriro.sdk.veui.ui.drafts

import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

import com.fenriro.sdk.core.data.Draft
import com.fenriro.sdk.core.data.DurationFormatter
import com.fenriro.sdk.core.domain.ImageLoader
import com.fenriro.sdk.core.ui.AbstractViewHolder
import com.fenriro.sdk.core.ui.ext.getLayoutInflater
import com.fenriro.sdk.core.ui.ext.setOneFirePerIntervalClickListener
import com.fenriro.sdk.core.ui.widget.RoundedImageView
import com.fenriro.sdk.veui.R
import com.fenriro.sdk.veui.domain.DraftNameGenerator

internal class DraftAdapter(
    private val imageLoader: ImageLoader,
    private val durationFormatter: DurationFormatter,
    private val draftNameProvider: DraftNameGenerator,
    private val onItemClicked: (Draft) -> Unit,
    private val onOptionsClicked: (Draft, View) -> Unit
) : ListAdapter<Draft, AbstractViewHolder<Draft>>(DIFF_CALLBACK) {

    init {
        // Stable IDs let RecyclerView match rows across list updates; getItemId supplies them.
        setHasStableIds(true)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AbstractViewHolder<Draft> {
        val root = parent.context.getLayoutInflater().inflate(R.layout.item_draft, parent, false)
        return DraftViewHolder(root)
    }

    override fun onBindViewHolder(holder: AbstractViewHolder<Draft>, position: Int) {
        holder.onBind(getItem(position))
    }

    override fun getItemId(position: Int): Long {
        // Falls back to RecyclerView.NO_ID when no draft comes back for the position.
        return getItem(position)?.run { creationTimestampMs } ?: RecyclerView.NO_ID
    }

    private inner class DraftViewHolder(
        view: View
    ) : AbstractViewHolder<Draft>(view) {

        init {
            // Listeners are set once per holder, not on every bind, and look up the draft only
            // when clicked; a holder that has not been bound has no Draft tag, so its clicks do
            // nothing.
            containerView.findViewById<RoundedImageView>(R.id.draftItemThumbnailImage).setOneFirePerIntervalClickListener {
                (itemView.tag as? Draft)?.apply { onItemClicked(this) }
            }
            // The options button view is passed along so the caller can anchor a popup to it.
            containerView.findViewById<AppCompatImageView>(R.id.draftOptionsButton).setOneFirePerIntervalClickListener {
                (itemView.tag as? Draft)?.apply { onOptionsClicked(this, it) }
            }
        }

        override fun onBind(data: Draft) {
            imageLoader.loadThumbnail(
                containerView.findViewById(R.id.draftItemThumbnailImage),
                data.preview.uri,
                null,
                R.drawable.bg_image_placeholder_error
            )
            // View.rotation takes degrees, so the preview's angle is applied directly, turning the
            // thumbnail to match the preview.
            containerView.findViewById<RoundedImageView>(R.id.draftItemThumbnailImage)
                .rotation = data.preview.rotation.angle.toFloat()
            containerView.findViewById<TextView>(R.id.draftNameText).text = draftNameProvider.provide(data.index, data.creationTimestampMs)
            // A zero or negative duration leaves the label blank instead of formatting it.
            containerView.findViewById<TextView>(R.id.draftDurationText).text = if (data.durationMs > 0) durationFormatter.format(data.durationMs) else ""
            // Set after every view is updated, so the click handlers act on this draft.
            itemView.tag = data
        }
    }
}
