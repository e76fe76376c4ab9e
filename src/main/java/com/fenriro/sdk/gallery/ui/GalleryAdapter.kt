/*
 * Shows gallery thumbnails in a RecyclerView and tracks a numbered multi-selection. Items arrive
 * through ListAdapter's list diffing, while the selection is pushed in through updateSelection.
 * That call stores the new selection and rebinds only the changed rows with
 * SELECTION_CHANGED_MARKER, so only the radio button and serial number are redrawn. A payload that
 * is itself a GalleryResource refreshes just the validation state of that row. Holders read the
 * adapter's selection and serialNumberVisible while binding, so both must be set before a rebind
 * for the change to show.
 */
package com.fenriro.sdk.gallery.ui

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.fenriro.sdk.core.data.DurationFormatter
import com.fenriro.sdk.core.data.MediaValidationResultType
import com.fenriro.sdk.core.domain.ImageLoader
import com.fenriro.sdk.core.ui.ext.animate
import com.fenriro.sdk.core.ui.ext.layoutInflater
import com.fenriro.sdk.core.ui.ext.setOneFirePerIntervalClickListener
import com.fenriro.sdk.core.ui.ext.yShiftAnimator
import com.fenriro.sdk.core.ui.widget.RoundedImageView
import com.fenriro.sdk.gallery.R
import com.fenriro.sdk.gallery.data.GalleryResource
import com.fenriro.sdk.gallery.data.ImageGalleryResource
import com.fenriro.sdk.gallery.data.VideoGalleryResource
import com.fenriro.sdk.gallery.ui.widget.RadioButtonWithNumber
import kotlinx.android.extensions.LayoutContainer

internal class GalleryAdapter(
    private val imageLoader: ImageLoader,
    private val durationFormatter: DurationFormatter,
    private val clickCallback: (item: GalleryResource) -> Unit,
    private val longClickCallback: (view: View, item: GalleryResource) -> Unit,
) : ListAdapter<GalleryResource, GalleryAdapter.ViewHolder>(DIFF_CALLBACK) {

    init {
        // With stable ids, RecyclerView relies on getItemId giving the same id for an item across
        // list updates, which is why ids come from the thumbnail UUID rather than the position.
        setHasStableIds(true)
    }

    /**
     * Only read during binds, so changing it alone does not move any radio button; visible rows
     * need a rebind or a call to setSerialNumberVisibility.
     */
    var serialNumberVisible = false
    /**
     * Each updateSelection call replaces this list as a whole; the number shown on each row comes
     * from its selectedIndex.
     */
    private val selection = mutableListOf<SelectedGalleryResource>()

    override fun getItemId(position: Int): Long {
        val item = getItem(position) ?: return RecyclerView.NO_ID
        // Folding the 128-bit thumbnail UUID into a 64-bit id
        val uuid = item.provideThumbId().uuid
        return uuid.leastSignificantBits xor uuid.mostSignificantBits
    }

    val hasSelection: Boolean
        get() = selection.isNotEmpty()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(
            parent.context
                .layoutInflater
                .inflate(
                    R.layout.item_gallery_thumbnail,
                    parent,
                    false
                ),
            { clickCallback(it) },
            { rect, resource -> longClickCallback(rect, resource) },
        )

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        getItem(position)?.let { galleryMedia ->
            holder.bind(galleryMedia)
            // Applied without animation so a recycled holder drops any radio button position left
            // over from its previous item.
            holder.setSerialNumberVisibility(serialNumberVisible, true)
        }
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int, payloads: List<Any>) {
        // Empty payloads mean a full rebind, while non-empty payloads mean a partial update.
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position)
        } else {
            // Several notifyItemChanged calls can be merged into one bind, so every payload in the
            // list is handled.
            payloads.forEach {
                if (it == SELECTION_CHANGED_MARKER) {
                    holder.updateSelected()
                } else if (it is GalleryResource) {
                    holder.displayValidationState(it)
                }
            }
        }
    }

    fun updateSelection(selectedItems: List<SelectedGalleryResource>) {
        // Old entries that were dropped, plus every new entry. For example, old [A, B] and new [B,
        // C] give [A, B, C], so B is also refreshed in case its serial number changed.
        val changedItems = (selection.filter { !selectedItems.contains(it) } + selectedItems)
        selection.clear()
        selection.addAll(selectedItems)

        // If two items share a source URI, toMap keeps the later position. Selected resources
        // missing from the current list are skipped.
        val mediaToPositionMap = currentList.mapIndexed { index, item -> item.sourceUri.toString() to index }
            .toMap()
        changedItems.forEach {
            mediaToPositionMap[it.resource.sourceUri.toString()]?.let { index ->
                notifyItemChanged(index, SELECTION_CHANGED_MARKER)
            }
        }
    }

    inner class ViewHolder(
        override val containerView: View,
        private val onItemClicked: (GalleryResource) -> Unit,
        private val onItemLongClicked: (View, GalleryResource) -> Unit,
    ) : RecyclerView.ViewHolder(containerView), LayoutContainer {

        /**
         * Pixel offset used as the radio button's translationY when the serial number is visible.
         */
        private val radioButtonHeight = containerView.context.resources.getDimension(R.dimen.gallery_radio_button_height)
        /**
         * Null until the first bind, so clicks that arrive earlier are ignored.
         */
        private var item: GalleryResource? = null

        init {
            containerView.setOneFirePerIntervalClickListener(onClick = {
                item?.let(onItemClicked::invoke)
            })

            containerView.setOnLongClickListener {
                item?.let {
                    onItemLongClicked(containerView, it)
                }
                // Returning true consumes the long press, so the click listener does not also fire
                // for it.
                true
            }
        }

        fun bind(item: GalleryResource) {
            // The duration label is set only for the two known subtypes; any other subtype keeps
            // whatever the recycled view last showed.
            this.item = item.apply {
                if (this is ImageGalleryResource) {
                    containerView.findViewById<TextView>(R.id.durationLabelView).visibility = View.GONE
                } else if (this is VideoGalleryResource) {
                    containerView.findViewById<TextView>(R.id.durationLabelView).visibility = View.VISIBLE
                    containerView.findViewById<TextView>(R.id.durationLabelView).text =
                        durationFormatter.format(provideDuration())
                }
            }
            displayValidationState(item)
        }

        fun displayValidationState(newItem: GalleryResource) {
            item = newItem.apply {
                // A null result shows a placeholder with no selection control. VALID_FILE loads
                // the real thumbnail and enables selection. Any other result shows the error
                // placeholder and hides selection.
                when (validationResult) {
                    null -> {
                        containerView.findViewById<RoundedImageView>(R.id.thumbnailImageView)
                            .setImageResource(R.drawable.bg_image_placeholder)
                        containerView.findViewById<FrameLayout>(R.id.selectRadioBtnContainer).isVisible = false
                    }
                    MediaValidationResultType.VALID_FILE -> {
                        imageLoader.loadThumbnail(
                            view = containerView.findViewById(R.id.thumbnailImageView),
                            uri = sourceUri,
                            placeholderRes = R.drawable.bg_image_placeholder_error
                        )
                        containerView.findViewById<FrameLayout>(R.id.selectRadioBtnContainer).isVisible = true
                        // Snaps the radio button into place for the current flag, since the
                        // container was just made visible.
                        setSerialNumberVisibility(
                            visible = serialNumberVisible,
                            immediate = true
                        )
                        updateSelected()
                    }
                    else -> {
                        containerView.findViewById<RoundedImageView>(R.id.thumbnailImageView)
                            .setImageResource(R.drawable.bg_image_placeholder_error)
                        containerView.findViewById<FrameLayout>(R.id.selectRadioBtnContainer).isVisible = false
                    }
                }
            }
        }

        fun updateSelected() {
            item?.let { item ->
                val isSelected = selection.any { it.resource == item }

                containerView.findViewById<RadioButtonWithNumber>(R.id.selectRadioBtn).updateCheckedState(isSelected)
                updateSerial(isSelected)
            }
        }

        fun setSerialNumberVisibility(visible: Boolean, immediate: Boolean) {
            if (immediate) {
                containerView.findViewById<RadioButtonWithNumber>(R.id.selectRadioBtn).visibility =
                    if (visible) View.VISIBLE else View.INVISIBLE
                containerView.findViewById<RadioButtonWithNumber>(R.id.selectRadioBtn).translationY =
                    if (visible) radioButtonHeight else 0f
            } else {
                when {
                    visible -> animateMultiSelectFadeIn()
                    else -> animateMultiSelectFadeOut()
                }
            }
        }

        private fun updateSerial(show: Boolean) {
            if (show) {
                // The number shows only when the index is above zero. An index of 3 shows "3",
                // while 0 or a missing entry (which gives -1) shows blank.
                val selectedIndex = selection.firstOrNull { it.resource == item }?.selectedIndex ?: -1
                containerView.findViewById<RadioButtonWithNumber>(R.id.selectRadioBtn)
                    .serialNumber = if (selectedIndex > 0) "$selectedIndex" else ""
            } else {
                containerView.findViewById<RadioButtonWithNumber>(R.id.selectRadioBtn).serialNumber = ""
            }
            // Forces a redraw so the new serial number appears.
            containerView.findViewById<RadioButtonWithNumber>(R.id.selectRadioBtn).invalidate()
        }

        private fun animateMultiSelectFadeIn() {
            // Slides the radio button from 0 to radioButtonHeight over 250 ms with no delay. The
            // first callback makes it visible, and the second does nothing.
            arrayOf(
                containerView.findViewById<RadioButtonWithNumber>(R.id.selectRadioBtn)
                    .yShiftAnimator(0f, radioButtonHeight)
            ).animate(
                250L,
                { containerView.findViewById<RadioButtonWithNumber>(R.id.selectRadioBtn).visibility = View.VISIBLE },
                {},
                0L
            )
        }

        private fun animateMultiSelectFadeOut() {
            // Starts from the current translationY, so a fade-out that interrupts a fade-in
            // continues from where the button is. The second callback hides the button at the end.
            arrayOf(
                containerView.findViewById<RadioButtonWithNumber>(R.id.selectRadioBtn)
                    .yShiftAnimator(
                        containerView.findViewById<RadioButtonWithNumber>(R.id.selectRadioBtn).translationY,
                        0f
                    )
            ).animate(
                250L,
                {},
                { containerView.findViewById<RadioButtonWithNumber>(R.id.selectRadioBtn).visibility = View.INVISIBLE },
                0L
            )
        }
    }

    companion object {
        /**
         * Payload value that marks selection refreshes, kept apart from GalleryResource payloads
         * in the partial bind.
         */
        private const val SELECTION_CHANGED_MARKER = 1
    }
}
