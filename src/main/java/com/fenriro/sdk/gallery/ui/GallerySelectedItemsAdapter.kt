/*
 * Shows the currently selected gallery items as a row of thumbnails and forwards a tap on one to
 * clickCallback. ListAdapter diffs each submitted list with DIFF_CALLBACK, and each ViewHolder
 * shows a duration label for videos and picks its thumbnail from the item's validation result.
 */
package com.fenriro.sdk.gallery.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

import com.fenriro.sdk.core.data.DurationFormatter
import com.fenriro.sdk.core.data.MediaValidationResultType
import com.fenriro.sdk.core.domain.ImageLoader
import com.fenriro.sdk.core.ui.ext.setOneFirePerIntervalClickListener
import com.fenriro.sdk.gallery.R
import com.fenriro.sdk.gallery.data.GalleryResource
import com.fenriro.sdk.gallery.data.ImageGalleryResource
import com.fenriro.sdk.gallery.data.VideoGalleryResource
import com.fenriro.sdk.gallery.databinding.ItemSelectedGalleryThumbnailBinding

internal class GallerySelectedItemsAdapter(
    private val imageLoader: ImageLoader,
    private val durationFormatter: DurationFormatter,
    private val clickCallback: (GalleryResource) -> Unit
) : ListAdapter<GalleryResource, GallerySelectedItemsAdapter.ViewHolder>(DIFF_CALLBACK) {

    /**
     * Folds the two 64-bit halves of the thumbnail UUID with xor into one Long id; RecyclerView
     * uses it only when stable ids are enabled, and -1 matches RecyclerView.NO_ID.
     */
    override fun getItemId(position: Int): Long {
        return getItem(position)?.let { item ->
            val uuid = item.provideThumbId().uuid
            uuid.leastSignificantBits xor uuid.mostSignificantBits
        } ?: -1L
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int,
    ): ViewHolder {
        return ViewHolder(
            ItemSelectedGalleryThumbnailBinding.inflate(
                LayoutInflater.from(parent.context),
                parent,
                false
            ),
            clickCallback,
        )
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        getItem(position)?.let {
            holder.bind(it)
        }
    }

    internal inner class ViewHolder(
        private val binding: ItemSelectedGalleryThumbnailBinding,
        onItemClicked: (GalleryResource) -> Unit
    ) : RecyclerView.ViewHolder(binding.root) {
        private var item: GalleryResource? = null

        init {
            // Registered once per holder; it reads the item field set by bind, so a recycled
            // holder reports whichever item it currently shows.
            binding.root.setOneFirePerIntervalClickListener {
                item?.let { onItemClicked(it) }
            }
        }

        fun bind(item: GalleryResource) {
            this.item = item
            // set duration label
            when (item) {
                is ImageGalleryResource -> {
                    binding.selectedDurationLabelView.visibility = View.GONE
                }
                is VideoGalleryResource -> {
                    binding.selectedDurationLabelView.visibility = View.VISIBLE
                    binding.selectedDurationLabelView.text =
                        durationFormatter.format(item.provideDuration())
                }
            }

            // choose the thumbnail by the validation state of the item
            when (item.validationResult) {
                null -> {
                    // show grey placeholder if item has not been validated yet
                    binding.selectedThumbnailImageView.setImageResource(R.drawable.bg_image_placeholder)
                }
                MediaValidationResultType.VALID_FILE -> {
                    // Only VALID_FILE items are loaded; if loading fails the error placeholder is
                    // shown instead.
                    imageLoader.loadThumbnail(
                        binding.selectedThumbnailImageView,
                        item.sourceUri,
                        errorPlaceholderRes = R.drawable.bg_image_placeholder_error
                    )
                }
                else -> {
                    // Any result other than VALID_FILE gets the error placeholder without a load
                    // attempt.
                    binding.selectedThumbnailImageView.setImageResource(R.drawable.bg_image_placeholder_error)
                }
            }
        }
    }
}
