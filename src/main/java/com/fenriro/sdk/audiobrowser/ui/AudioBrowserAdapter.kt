/*
 * Shows a browsable list of track categories and tracks in a RecyclerView and reports user actions
 * through ActionCallback. getItemViewType picks one of three layouts for each BrowserTrackData
 * item, onCreateViewHolder inflates that layout into a TrackViewHolder or CategoryViewHolder, and
 * onBindViewHolder hands the item to the holder. Each holder keeps its bound item in the root
 * view's tag. Its click listeners are set once, when the holder is created, and read the item back
 * from that tag. Track rows that are neither playing nor downloading also start a coroutine that
 * checks the track's uri and dims the row when the check fails; that coroutine is cancelled on the
 * next bind and on recycling.
 */
package com.fenriro.sdk.audiobrowser.ui

import android.net.Uri
import com.fenriro.sdk.core.data.TrackDataValidationResult
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar

import androidx.core.view.isVisible
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter

import com.fenriro.sdk.audiobrowser.R
import com.fenriro.sdk.audiobrowser.data.BrowserTrackData
import com.fenriro.sdk.audiobrowser.domain.DurationTrackData
import com.fenriro.sdk.core.data.DurationFormatter
import com.fenriro.sdk.core.data.TrackDataValidator
import com.fenriro.sdk.core.domain.ImageLoader
import com.fenriro.sdk.core.ui.AbstractViewHolder
import com.fenriro.sdk.core.ui.ext.getLayoutInflater
import com.fenriro.sdk.core.ui.ext.setOneFirePerIntervalClickListener

import kotlinx.android.synthetic.main.item_category.view.*
import kotlinx.android.synthetic.main.item_track.view.*
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Both checks use full equality, so an item with any changed field, such as isPlaying, is treated
 * as a different item rather than the same item with new content.
 */
private val DIFF_CALLBACK = object : DiffUtil.ItemCallback<BrowserTrackData>() {
    override fun areItemsTheSame(oldItem: BrowserTrackData, newItem: BrowserTrackData): Boolean =
        oldItem == newItem

    override fun areContentsTheSame(oldItem: BrowserTrackData, newItem: BrowserTrackData): Boolean =
        oldItem == newItem
}

/**
 * A remote track can't be checked before it is downloaded, so its network address counts as valid
 * here, as it does when the sheet applies a track.
 */
private fun TrackDataValidator.isValid(uri: Uri, minTrackDurationMs: Long): Boolean =
    validateByUri(uri, minTrackDurationMs).let {
        it == TrackDataValidationResult.ACCEPTABLE || it == TrackDataValidationResult.NETWORK_URL
    }

class AudioBrowserAdapter(
    val imageLoader: ImageLoader,
    private val actionCallback: ActionCallback,
    private val durationFormatter: DurationFormatter,
    private val trackDataValidator: TrackDataValidator,
    private val minTrackDurationMs: Long,
) : ListAdapter<BrowserTrackData, AbstractViewHolder<out BrowserTrackData>>(DIFF_CALLBACK) {

    /**
     * The stable ids come from getItemId below.
     */
    init {
        setHasStableIds(true)
    }

    /**
     * Tracks return early. A category with subcategories gets VIEW_TYPE_CATEGORY (the
     * item_category layout), and one without gets VIEW_TYPE_SUB_CATEGORY (the item_subcategory
     * layout).
     */
    override fun getItemViewType(position: Int): Int {
        val isSubcategory = when (val data = currentList[position]) {
            is BrowserTrackData.Category -> {
                data.trackCategory.hasSubCategories
            }
            is BrowserTrackData.Track -> return VIEW_TYPE_TRACK
        }
        return if (isSubcategory) VIEW_TYPE_CATEGORY else VIEW_TYPE_SUB_CATEGORY
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): AbstractViewHolder<out BrowserTrackData> {
        val layoutInflater = parent.context.getLayoutInflater()
        // Any view type other than the three constants throws.
        return when (viewType) {
            VIEW_TYPE_TRACK -> TrackViewHolder(
                layoutInflater.inflate(R.layout.item_track, parent, false)
            )
            VIEW_TYPE_CATEGORY -> CategoryViewHolder(
                layoutInflater.inflate(R.layout.item_category, parent, false)
            )
            VIEW_TYPE_SUB_CATEGORY -> CategoryViewHolder(
                layoutInflater.inflate(R.layout.item_subcategory, parent, false)
            )
            else -> throw IllegalArgumentException("Unknown viewType")
        }
    }

    override fun onBindViewHolder(holder: AbstractViewHolder<out BrowserTrackData>, position: Int) {
        val item = currentList[position]
        // The cast is needed because the holder is typed with a wildcard. It holds because each
        // view type is created with the holder class that matches the item class getItemViewType
        // saw at that position.
        @Suppress("UNCHECKED_CAST")
        (holder as AbstractViewHolder<BrowserTrackData>).onBind(item)
    }

    override fun onViewRecycled(holder: AbstractViewHolder<out BrowserTrackData>) {
        super.onViewRecycled(holder)
        // Only track holders own a validation coroutine. Cancelling it here keeps it from changing
        // a row that will next show another item.
        if (holder is TrackViewHolder) {
            holder.onViewRecycled()
        }
    }

    /**
     * The id is the item's hashCode, so it changes whenever any field of the item changes, and
     * equal items share an id.
     */
    override fun getItemId(position: Int): Long = currentList[position].hashCode().toLong()

    /**
     * The track actions receive the Track read from the row's tag. The three position methods come
     * from the seek bar: start and stop bracket a drag, and the position is in milliseconds.
     */
    interface ActionCallback {

        fun onTrackSelected(data: BrowserTrackData.Track)

        fun onStartCurrentTrackPositionChange()

        fun onCurrentTrackPositionChanged(positionMs: Long)

        fun onStopCurrentTrackPositionChange()

        fun onCancelDownloading(data: BrowserTrackData.Track)

        fun onTogglePlayback(data: BrowserTrackData.Track)

        fun onStartDownloading(data: BrowserTrackData.Track)

        fun onOpenCategory(data: BrowserTrackData.Category)
    }

    inner class TrackViewHolder(itemView: View) :
        AbstractViewHolder<BrowserTrackData.Track>(itemView) {

        /**
         * Scope of the validation started by the latest bind; it is null after recycling.
         */
        private var trackValidationScope: CoroutineScope? = null

        init {
            setListeners()
        }

        override fun onBind(data: BrowserTrackData.Track) {
            containerView.isActivated = data.isPlaying
            containerView.trackSeekBar.isVisible = data.isPlaying
            // The max is the duration in milliseconds, so the seek bar's progress is a position in
            // milliseconds; a 3-minute track gives a max of 180000.
            containerView.trackSeekBar.max = data.durationTrackData.durationMs.toInt()
            setTrackDataSource(data)
            // The row is reset to valid first so that a recycled view does not keep the previous
            // item's invalid look while the new check runs. changeDownloadingState runs after it
            // so that a downloading row hides the use button that changeValidState just showed.
            changeValidState(true)
            changeActiveState(data.isPlaying)
            changeDownloadingState(data.isDownloading)

            // Playing or downloading rows skip the check, so they keep the valid state set above.
            if (data.isDownloading || data.isPlaying) {
                // no need to validate duration
            } else {
                performTrackValidation(data.durationTrackData)
            }
        }

        fun onViewRecycled() {
            trackValidationScope?.cancel()
            trackValidationScope = null
        }

        /**
         * Takes milliseconds, on the same scale as the max set in onBind.
         */
        fun updatePlayingProgress(currentProgressMs: Long) {
            containerView.trackSeekBar.progress = currentProgressMs.toInt()
        }

        private fun changeActiveState(isPlaying: Boolean) {
            containerView.isActivated = isPlaying
            containerView.trackSeekBar.isVisible = isPlaying
        }

        private fun setTrackDataSource(trackData: BrowserTrackData.Track) {
            // The click listeners read this tag, so it must be set on every bind.
            containerView.tag = trackData
            containerView.trackUseBtn.tag = trackData.durationTrackData
            containerView.trackName.text = trackData.durationTrackData.title
            containerView.trackDuration.text = durationFormatter.format(
                trackData.durationTrackData.durationMs
            )
        }

        private fun changeDownloadingState(isDownloading: Boolean) {
            containerView.trackUseBtn.isVisible = !isDownloading
            containerView.trackDownloadingCancelButton.isVisible = isDownloading
            containerView.trackDownloadingAnimationView.isVisible = isDownloading
            if (isDownloading) {
                containerView.trackDownloadingAnimationView.playAnimation()
            } else {
                containerView.trackDownloadingAnimationView.cancelAnimation()
            }
        }

        private fun performTrackValidation(trackData: DurationTrackData) {
            // Cancelling the previous scope first means only the latest bind's result can reach
            // the row.
            trackValidationScope?.cancel()
            trackValidationScope = CoroutineScope(Dispatchers.Main).apply {
                launch {
                    // Tracks shorter than the required minimum are shown as invalid
                    val isValid = trackDataValidator.isValid(trackData.uri, minTrackDurationMs)
                    changeValidState(isValid)
                }
            }
        }

        /**
         * A valid row shows its duration and use button at full opacity. An invalid row shows the
         * error image instead and is drawn at 0.4 alpha.
         */
        fun changeValidState(isValid: Boolean) {
            containerView.trackDuration.isVisible = isValid
            containerView.trackErrorImage.isVisible = !isValid
            containerView.trackUseBtn.isVisible = isValid
            containerView.trackItemParentView.alpha =
                if (isValid) VALID_TRACK_ALPHA else INVALID_TRACK_ALPHA
        }

        /**
         * Called once, from init. The listeners hold no item of their own and look it up in
         * containerView.tag at click time; the safe cast skips the action when no track is bound.
         */
        private fun setListeners() {
            containerView.trackUseBtn.setOneFirePerIntervalClickListener {
                val data = containerView.tag as? BrowserTrackData.Track ?: return@setOneFirePerIntervalClickListener
                actionCallback.onTrackSelected(data)
            }
            containerView.setOneFirePerIntervalClickListener {
                val data = containerView.tag as? BrowserTrackData.Track ?: return@setOneFirePerIntervalClickListener
                actionCallback.onTogglePlayback(data)
            }
            containerView.trackSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                    // Only user drags are reported, so progress set by updatePlayingProgress is
                    // not sent back as a seek.
                    if (fromUser) {
                        actionCallback.onCurrentTrackPositionChanged(progress.toLong())
                    }
                }

                override fun onStartTrackingTouch(seekBar: SeekBar?) {
                    actionCallback.onStartCurrentTrackPositionChange()
                }

                override fun onStopTrackingTouch(seekBar: SeekBar?) {
                    actionCallback.onStopCurrentTrackPositionChange()
                }
            })
            containerView.trackDownloadingCancelButton.setOneFirePerIntervalClickListener {
                val data = containerView.tag as? BrowserTrackData.Track ?: return@setOneFirePerIntervalClickListener
                actionCallback.onCancelDownloading(data)
            }
        }
    }

    inner class CategoryViewHolder(itemView: View) :
        AbstractViewHolder<BrowserTrackData.Category>(itemView) {

        init {
            // Uses the same tag lookup as track rows, so the listener set here serves every
            // category later bound to this holder.
            containerView.setOneFirePerIntervalClickListener {
                val data = containerView.tag as? BrowserTrackData.Category ?: return@setOneFirePerIntervalClickListener
                actionCallback.onOpenCategory(data)
            }
        }

        override fun onBind(data: BrowserTrackData.Category) {
            containerView.tag = data
            // The placeholder is shown until the category image loads.
            imageLoader.loadImage(
                view = containerView.categoryImageView,
                uri = data.trackCategory.imageUri,
                placeholderRes = R.drawable.ic_category_placeholder
            )
            containerView.categoryName.text = data.trackCategory.title
        }
    }

    companion object {
        private const val VIEW_TYPE_TRACK = 1
        private const val VIEW_TYPE_CATEGORY = 2
        private const val VIEW_TYPE_SUB_CATEGORY = 3

        /**
         * Opacity of a track row that failed validation.
         */
        private const val INVALID_TRACK_ALPHA = 0.4f
        private const val VALID_TRACK_ALPHA = 1f
    }
}
