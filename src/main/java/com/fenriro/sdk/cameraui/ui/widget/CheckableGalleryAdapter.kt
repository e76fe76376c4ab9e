/*
 * Shows checkable gallery thumbnails in a RecyclerView and reports taps through a callback.
 * DiffUtil matches rows by source URI and rebinds a row when its URI or checked flag changes. On
 * each bind, a ViewHolder stores its item in the view tag, and its click listener reads the tag
 * back, so a tap acts on the item bound last. Binding loads a thumbnail or a fallback drawable,
 * then passes the item to CheckableThumbView for the border and the scale animation.
 */
package com.fenriro.sdk.cameraui.ui.widget

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.isGone
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import com.fenriro.sdk.cameraui.R
import com.fenriro.sdk.cameraui.domain.CheckableSimpleGalleryResource
import com.fenriro.sdk.core.data.DurationFormatter
import com.fenriro.sdk.core.data.MediaValidationResultType
import com.fenriro.sdk.core.domain.ImageLoader
import com.fenriro.sdk.core.media.gallery.Empty
import com.fenriro.sdk.core.media.gallery.Video
import com.fenriro.sdk.core.ui.AbstractViewHolder
import com.fenriro.sdk.core.ui.ext.getLayoutInflater
import com.fenriro.sdk.core.ui.ext.setOneFirePerIntervalClickListener
import com.fenriro.sdk.core.ui.ext.showSnackbar
import com.fenriro.sdk.core.ui.widget.BorderedImageView
import com.fenriro.sdk.core.ui.widget.ThrobberView

private val DIFF_CALLBACK = object : DiffUtil.ItemCallback<CheckableSimpleGalleryResource>() {
    override fun areContentsTheSame(
        oldItem: CheckableSimpleGalleryResource,
        newItem: CheckableSimpleGalleryResource
    ): Boolean {
        // Only the URI and the checked flag are compared, so a change to any other field, such as
        // the validation result, alone does not rebind the row.
        return oldItem.data.sourceUri == newItem.data.sourceUri &&
            oldItem.checked == newItem.checked
    }

    override fun areItemsTheSame(
        oldItem: CheckableSimpleGalleryResource,
        newItem: CheckableSimpleGalleryResource
    ): Boolean {
        // Two entries with the same source URI count as one item.
        return oldItem.data.sourceUri == newItem.data.sourceUri
    }
}

/**
 * When imageLoader is null no thumbnail is loaded, and when durationFormatter is null the duration
 * text is set to null. The adapter never changes checked state itself, so the callback's owner
 * must submit a new list for a tap to show.
 */
class CheckableGalleryAdapter(
    private val imageLoader: ImageLoader?,
    private val durationFormatter: DurationFormatter?,
    private val onSelectItemCallback: (CheckableSimpleGalleryResource) -> Unit
) :
    ListAdapter<CheckableSimpleGalleryResource, CheckableGalleryAdapter.ViewHolder>(DIFF_CALLBACK) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val itemView = parent.context.getLayoutInflater()
            .inflate(R.layout.item_simple_gallery_thumb, parent, false)
        return ViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.onBind(currentList[position])
    }

    inner class ViewHolder(view: View) : AbstractViewHolder<CheckableSimpleGalleryResource>(view) {

        /**
         * Written on every bind from the item's validation result and read by the click listener.
         * It stays true until the first bind.
         */
        var isValid = true

        init {
            // The listener is registered once per holder, not per bind. It reads the tag at tap
            // time, and it does nothing while the tag is still null before the first bind.
            containerView.setOneFirePerIntervalClickListener {
                val galleryResource = containerView.tag as? CheckableSimpleGalleryResource
                galleryResource?.also {
                    // An invalid file shows a snackbar instead of being selected, except an Empty
                    // item, which stays selectable.
                    if (!(isValid || it.data is Empty)) {
                        containerView.showSnackbar(R.string.background_effect_invalid_file)
                        return@setOneFirePerIntervalClickListener
                    }
                    // A checked item marked as uncheckable ignores taps.
                    val isCanBeUnselect = !it.checked || !it.uncheckable
                    if (isCanBeUnselect) {
                        onSelectItemCallback(it)
                    }
                }
            }
        }

        override fun onBind(data: CheckableSimpleGalleryResource) {
            val thumbView: CheckableThumbView = containerView.findViewById(R.id.checkableThumbView)
            thumbView.let { checkableView ->
                (data.data as? Video)?.also {
                    checkableView.findViewById<TextView>(R.id.durationView).text =
                        durationFormatter?.format(it.duration)
                }

                isValid = data.data.validationResultType == MediaValidationResultType.VALID_FILE
                checkableView.findViewById<TextView>(R.id.durationView).isGone =
                    data.data !is Video || !isValid

                // For a valid file the throbber is hidden whether loading succeeds or fails.
                if (isValid) {
                    imageLoader?.loadThumbnail(
                        view = checkableView.findViewById<BorderedImageView>(R.id.thumbImageView),
                        uri = data.data.sourceUri,
                        placeholderRes = R.drawable.bg_image_placeholder_error,
                        onResourceReady = {
                            containerView.findViewById<ThrobberView>(R.id.checkableThumbTrobber).isGone =
                                true
                        },
                        onFailed = {
                            containerView.findViewById<ThrobberView>(R.id.checkableThumbTrobber).isGone =
                                true
                        }
                    )
                } else {
                    // Invalid items skip the loader. Empty gets the empty-gallery drawable, and
                    // anything else gets the error placeholder.
                    val imgRes =
                        if (data.data is Empty) R.drawable.bg_empty_gallery_thumb else R.drawable.bg_image_placeholder_error
                    checkableView.findViewById<BorderedImageView>(R.id.thumbImageView)
                        .setImageResource(imgRes)
                    containerView.findViewById<ThrobberView>(R.id.checkableThumbTrobber).isGone =
                        true
                }
                // This must run before animateScale, which reads the resource set here and starts
                // from the unchecked scale that this call applies.
                checkableView.setResource(data)
                checkableView.animateScale()
            }

            // The tag is what the click listener reads to find the bound item.
            containerView.tag = data
        }
    }
}
