/*
 * Shows one thumbnail per video range, with its playback duration as text, its rotation applied to
 * the image and a border on the checked range. A tap reports the holder's position through
 * onThumbClicked. Ids come from the range alone, so they survive a change of the checked flag. The
 * payload form of onBindViewHolder binds straight from a CheckableData payload when there is one;
 * otherwise it falls through to the plain form, which reads currentList.
 */
package com.fenriro.sdk.veui.ui.trimmer

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import com.fenriro.sdk.core.data.CheckableData
import com.fenriro.sdk.core.data.DurationFormatter
import com.fenriro.sdk.core.domain.ImageLoader
import com.fenriro.sdk.core.ui.AbstractViewHolder
import com.fenriro.sdk.core.ui.ext.getLayoutInflater
import com.fenriro.sdk.core.ui.ext.setOneFirePerIntervalClickListener
import com.fenriro.sdk.core.ui.widget.BorderedImageView
import com.fenriro.sdk.ve.domain.VideoRecordRange
import com.fenriro.sdk.veui.R

internal class ThumbsAdapter(
    private val imageLoader: ImageLoader,
    private val durationFormatter: DurationFormatter,
    val onThumbClicked: (position: Int) -> Unit
) : ListAdapter<CheckableData<VideoRecordRange>, ThumbsAdapter.VideoThumbItemViewHolder>(DIFF_CALLBACK) {

    init {
        setHasStableIds(true)
    }

    override fun getItemId(position: Int): Long {
        // The id comes from the range, so it does not change when the checked state changes.
        // Ranges of the same media get separate ids.
        return currentList[position].data.hashCode().toLong()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VideoThumbItemViewHolder {
        val context = parent.context
        val view = context.getLayoutInflater()
            .inflate(R.layout.item_checkable_thumb, parent, false)
        return VideoThumbItemViewHolder(view)
    }

    /**
     * DIFF_CALLBACK does not override getChangePayload, so a CheckableData payload arrives only
     * when a caller passes one to notifyItemChanged.
     */
    override fun onBindViewHolder(holder: VideoThumbItemViewHolder, position: Int, payloads: MutableList<Any>) {
        // Payloads of other types are dropped and the first match wins: for [x, A, B] with A and B
        // as wrappers, A is bound.
        val listPayloads = payloads.mapNotNull { it as? CheckableData<*> }
        // The generic type is erased, so this cast does not check that the wrapped value is a
        // VideoRecordRange.
        val checkableData = listPayloads.firstOrNull() as? CheckableData<VideoRecordRange>

        if (checkableData != null) {
            holder.onBind(checkableData)
        } else {
            // The base implementation calls the two-argument onBindViewHolder below.
            super.onBindViewHolder(holder, position, payloads)
        }
    }
    override fun onBindViewHolder(holder: VideoThumbItemViewHolder, position: Int) {
        val checkableVideoRange = currentList[position]
        holder.onBind(checkableVideoRange)
    }

    inner class VideoThumbItemViewHolder(view: View) :
        AbstractViewHolder<CheckableData<VideoRecordRange>>(view) {
        override fun onBind(data: CheckableData<VideoRecordRange>) {
            containerView.findViewById<BorderedImageView>(R.id.thumbImageView).drawBorder = data.checked
            val videoRange = data.data
            val duration = videoRange.providePlaybackDurationMs()
            containerView.findViewById<TextView>(R.id.thumbDurationView).text = durationFormatter.format(duration)
            imageLoader.loadImage(containerView.findViewById<BorderedImageView>(R.id.thumbImageView), videoRange.sourceUri)
            // View.rotation takes degrees, so the range's angle is applied as degrees after the
            // image load has been started.
            containerView.findViewById<BorderedImageView>(R.id.thumbImageView).rotation = videoRange.rotation.angle.toFloat()
            // The listener is set on every bind, replacing the previous one;
            // absoluteAdapterPosition is read at click time, so it follows moves made after
            // binding.
            containerView.findViewById<BorderedImageView>(R.id.thumbImageView).setOneFirePerIntervalClickListener {
                 onThumbClicked(absoluteAdapterPosition)
            }
        }
    }
}

/** Items are the same when equal: a changed checked flag makes a new item. */
private val DIFF_CALLBACK = object : DiffUtil.ItemCallback<CheckableData<VideoRecordRange>>() {
    override fun areItemsTheSame(oldItem: CheckableData<VideoRecordRange>, newItem: CheckableData<VideoRecordRange>): Boolean =
        oldItem == newItem

    override fun areContentsTheSame(oldItem: CheckableData<VideoRecordRange>, newItem: CheckableData<VideoRecordRange>): Boolean =
        oldItem == newItem
}
