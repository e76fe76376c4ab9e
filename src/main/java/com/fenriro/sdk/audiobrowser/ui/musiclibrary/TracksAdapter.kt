/*
 * Shows a list of tracks followed by one footer row whose content follows a loading placeholder
 * state. The list is diffed by track id, and when only the playing flag changes the diff returns a
 * payload, so the row animates its bookmark and buttons between two translations instead of being
 * fully rebound. The footer exists only while the list has at least one track; assigning
 * placeholderState notifies that footer position so it rebinds from the new state. Taps on a row
 * go to TrackCallback, and the footer's load-more button calls onLoadMore.
 */
package com.fenriro.sdk.audiobrowser.ui.musiclibrary

import android.animation.ValueAnimator
import android.net.Uri
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView

import androidx.core.view.isVisible
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

import com.fenriro.sdk.audiobrowser.R
import com.fenriro.sdk.audiobrowser.data.BrowserTrackData.Track
import com.fenriro.sdk.audiobrowser.databinding.ItemMusicLibraryLoadMoreBinding
import com.fenriro.sdk.audiobrowser.databinding.ItemMusicLibraryTrackBinding
import com.fenriro.sdk.audiobrowser.domain.DummyMusicLibraryDataProvider
import com.fenriro.sdk.audiobrowser.ui.MusicLibraryViewModel.MusicLibraryPlaceholderState
import com.fenriro.sdk.core.data.DurationFormatter
import com.fenriro.sdk.core.domain.ImageLoader
import com.fenriro.sdk.core.ui.ext.setOneFirePerIntervalClickListener

/**
 * Length in milliseconds of the slide run by setTranslations when a row starts or stops playing.
 */
private const val ANIMATION_DURATION = 300L

/**
 * Row taps are forwarded to trackCallback, and the footer's load-more button calls onLoadMore;
 * covers are drawn through imageLoader.
 */
class TracksAdapter(
    private val imageLoader: ImageLoader,
    private val actionCallback: MusicLibraryActionCallback,
    private val trackCallback: TrackCallback,
    private val durationFormatter: DurationFormatter,
    private val onLoadMore: () -> Unit
) : ListAdapter<Track, RecyclerView.ViewHolder>(TrackCategoryItemDiffCallback()) {

    /**
     * Decides what the footer row shows. The field is assigned after the notification, but the
     * rebind it requests runs on a later layout pass, so bind reads the new value.
     */
    var placeholderState: MusicLibraryPlaceholderState = MusicLibraryPlaceholderState.Idle
        set(state) {
            // The footer sits at index currentList.size, right after the last track. The footer
            // row is always counted for a non-empty list, so entering, leaving or moving between
            // visible states reports a change at that index.
            if (field != state) {
                // A change is reported when the old state, the new state or both are Loading or
                // LoadMore; going between LoadingFirstData and Idle notifies nothing, since bind
                // hides both footer views for either state.
                val oldDisplayLoadStateAsItem = displayLoadStateAsItem(field)
                val newDisplayLoadStateAsItem = displayLoadStateAsItem(state)
                if (oldDisplayLoadStateAsItem && !newDisplayLoadStateAsItem) {
                    notifyItemChanged(currentList.size)
                } else if (!oldDisplayLoadStateAsItem && newDisplayLoadStateAsItem) {
                    notifyItemChanged(currentList.size)
                } else if (oldDisplayLoadStateAsItem && newDisplayLoadStateAsItem) {
                    notifyItemChanged(currentList.size)
                }
                field = state
            }
        }

    private val temporaryCoversProvider = DummyMusicLibraryDataProvider()

    /**
     * Uses is checks, so every LoadMore instance counts, not only one value.
     */
    private fun displayLoadStateAsItem(state: MusicLibraryPlaceholderState): Boolean {
        return state is MusicLibraryPlaceholderState.Loading || state is MusicLibraryPlaceholderState.LoadMore
    }

    /**
     * The last position is the footer: with 3 tracks itemCount is 4, positions 0 to 2 are tracks
     * and 3 is the footer.
     */
    override fun getItemViewType(position: Int): Int {
        return when {
            position < itemCount - 1 -> VIEW_TYPE_TRACK
            else -> VIEW_TYPE_LOAD_MORE
        }
    }

    /**
     * Any view type other than the track type inflates the footer holder, which receives
     * onLoadMore once here.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            VIEW_TYPE_TRACK -> TrackViewHolder(
                ItemMusicLibraryTrackBinding.inflate(LayoutInflater.from(parent.context), parent, false)
            )
            else -> ReposLoadStateViewHolder(
                ItemMusicLibraryLoadMoreBinding.inflate(LayoutInflater.from(parent.context), parent, false),
                onLoadMore
            )
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Binding is done in the overload with payloads
    }

    /**
     * Payloads are non-empty only when getChangePayload reported a playing-flag change, so that
     * case animates instead of redrawing everything. The footer reads the adapter's
     * placeholderState instead of a list item, since currentList holds only tracks.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int, payloads: MutableList<Any>) {
        if (holder is TrackViewHolder) {
            val item = currentList[position]
            if (payloads.isNotEmpty()) {
                holder.onBindPlayingState(item)
            } else {
                holder.onBind(item)
            }
        } else if (holder is ReposLoadStateViewHolder) {
            holder.bind(placeholderState)
        }
    }

    /**
     * The footer row is added only after at least one track: 0 tracks gives 0 items, so no footer
     * shows even while Loading, while 5 tracks give 6 items.
     */
    override fun getItemCount() = if (!currentList.isEmpty()) {
        currentList.size + 1
    } else {
        currentList.size
    }

    /**
     * The cover address comes from temporaryCoversProvider, derived from the track uri, not from
     * artwork stored on the track.
     */
    private fun loadTrackCover(imageView: ImageView, trackUri: Uri, cornerRadiusPx: Int) = imageLoader.loadImage(
        imageView,
        temporaryCoversProvider.getRandomTrackCoverUri(trackUri),
        cornerRadiusPx = cornerRadiusPx
    )

    /**
     * Called on every bind, so each listener is replaced and reports the item now shown in a
     * recycled row.
     */
    private fun setListeners(binding: ItemMusicLibraryTrackBinding, item: Track) {
        binding.trackTapArea.setOneFirePerIntervalClickListener {
            trackCallback.onTogglePlayback(item)
        }
        binding.trackAccept.setOneFirePerIntervalClickListener {
            trackCallback.onTrackSelected(item)
        }
        binding.trackCancel.setOneFirePerIntervalClickListener {
            trackCallback.onTrackCanceled(item)
        }
    }

    inner class TrackViewHolder(private val binding: ItemMusicLibraryTrackBinding) :
        RecyclerView.ViewHolder(binding.root) {
        /**
         * The running slide animation, kept so it can be cancelled before a full bind or a new
         * slide and so a recycled row does not keep moving.
         */
        private var translationAnimator: ValueAnimator? = null

        /**
         * Cancels any running slide first; otherwise it would keep overwriting the fixed
         * translations set below.
         */
        fun onBind(item: Track) {
            translationAnimator?.cancel()
            binding.run {
                val resources = root.resources
                trackName.text = item.durationTrackData.title
                artistName.text = item.durationTrackData.artist
                trackLength.text = durationFormatter.format(item.durationTrackData.durationMs)
                loadTrackCover(
                    trackCover,
                    item.durationTrackData.uri,
                    root.resources.getDimensionPixelSize(R.dimen.music_library_track_image_rounding)
                )
                // A playing row is placed directly at the end translation without animating; the
                // download flag then picks either the accept button or the cancel button with
                // progress.
                if (item.isPlaying) {
                    setPlaying()
                    trackBookmark.translationX =
                        resources.getDimension(R.dimen.music_library_accept_end_translation)
                    buttonsContainer.translationX =
                        resources.getDimension(R.dimen.music_library_accept_end_translation)
                    if (item.isDownloading) {
                        trackAccept.isVisible = false
                        trackCancel.isVisible = true
                        downloadProgress.isVisible = true
                    } else {
                        trackAccept.isVisible = true
                        trackCancel.isVisible = false
                        downloadProgress.isVisible = false
                    }
                } else {
                    // A stopped row returns to the start translation; setStopped has already reset
                    // the download controls.
                    setStopped()
                    trackBookmark.translationX =
                        resources.getDimension(R.dimen.music_library_accept_start_translation)
                    buttonsContainer.translationX =
                        resources.getDimension(R.dimen.music_library_accept_start_translation)
                }
                this@TracksAdapter.setListeners(binding, item)
            }
        }

        /**
         * Slides from start to end when a track begins playing and from end to start when it
         * stops. Visibility of the accept, cancel and progress views changes here only through
         * setStopped.
         */
        fun onBindPlayingState(item: Track) {
            binding.run {
                val resources = root.resources
                if (item.isPlaying) {
                    setPlaying()
                    setTranslations(
                        resources.getDimension(R.dimen.music_library_accept_start_translation),
                        resources.getDimension(R.dimen.music_library_accept_end_translation)
                    )
                } else {
                    setStopped()
                    setTranslations(
                        resources.getDimension(R.dimen.music_library_accept_end_translation),
                        resources.getDimension(R.dimen.music_library_accept_start_translation)
                    )
                }
                this@TracksAdapter.setListeners(binding, item)
            }
        }

        /**
         * The value is written as given, so the bar's maximum must use the same millisecond scale
         * for the fill to be right.
         */
        fun updatePlayingProgress(currentProgressMs: Int) {
            binding.trackProgress.progress = currentProgressMs
        }

        /**
         * Does not set accept or cancel visibility; onBind sets those after calling this.
         */
        private fun setPlaying() {
            binding.run {
                background.setBackgroundColor(
                    root.resources.getColor(
                        R.color.musicLibraryTrackBackgroundGray
                    )
                )
                trackProgress.show()
                playStopView.setImageResource(R.drawable.ic_music_library_stop)
            }
        }

        /**
         * Also returns the row to the accept button with cancel and download progress hidden.
         */
        private fun setStopped() {
            binding.run {
                background.setBackgroundColor(
                    root.resources.getColor(
                        R.color.musicLibraryTrackBackgroundWhite
                    )
                )
                trackProgress.hide()
                playStopView.setImageResource(R.drawable.ic_music_library_play)
                trackAccept.isVisible = true
                trackCancel.isVisible = false
                downloadProgress.isVisible = false
            }
        }

        /**
         * Cancelling first keeps two animators from setting the same views at once; each frame
         * writes the same value to both views.
         */
        private fun setTranslations(startTranslation: Float, endTranslation: Float) {
            translationAnimator?.cancel()
            translationAnimator = ValueAnimator.ofFloat(startTranslation, endTranslation).apply {
                duration = ANIMATION_DURATION
                addUpdateListener { animation ->
                    binding.trackBookmark.translationX = animation.animatedValue as Float
                    binding.buttonsContainer.translationX = animation.animatedValue as Float
                }
            }
            translationAnimator?.start()
        }
    }

    /**
     * Rows match by track id and count as unchanged only when the tracks are equal. Only a change
     * of isPlaying yields the true payload; other differences give null and a full bind. If
     * isPlaying changes together with other fields, the partial bind still runs, and it updates
     * only play state, translations and listeners.
     */
    class TrackCategoryItemDiffCallback : DiffUtil.ItemCallback<Track>() {
        override fun areItemsTheSame(oldItem: Track, newItem: Track) =
            oldItem.durationTrackData.id == newItem.durationTrackData.id

        override fun areContentsTheSame(oldItem: Track, newItem: Track) = oldItem == newItem

        override fun getChangePayload(oldItem: Track, newItem: Track): Any? {
            return if (oldItem.isPlaying != newItem.isPlaying) true else null
        }
    }

    /**
     * Called from the row's tap area, accept button and cancel button, each with the track bound
     * at click time.
     */
    interface TrackCallback {
        fun onTogglePlayback(item: Track)
        fun onTrackSelected(item: Track)
        fun onTrackCanceled(item: Track)
    }

    /**
     * The load-more listener is set once at creation, since the callback is the same for every
     * bind.
     */
    inner class ReposLoadStateViewHolder(
        val binding: ItemMusicLibraryLoadMoreBinding,
        onLoadMore: () -> Unit
    ) : RecyclerView.ViewHolder(binding.root) {
        init {
            binding.loadMore.setOneFirePerIntervalClickListener {
                onLoadMore()
            }
        }

        /**
         * Only LoadMore shows the button and only Loading shows the spinner; LoadingFirstData and
         * Idle hide both. A state matching no branch leaves the views as they were.
         */
        fun bind(item: MusicLibraryPlaceholderState) {
            binding.run {
                when {
                    item == MusicLibraryPlaceholderState.LoadingFirstData -> {
                        loadMore.isVisible = false
                        progressBar.isVisible = false
                    }
                    item == MusicLibraryPlaceholderState.Loading -> {
                        loadMore.isVisible = false
                        progressBar.isVisible = true
                    }
                    item is MusicLibraryPlaceholderState.LoadMore -> {
                        loadMore.isVisible = true
                        progressBar.isVisible = false
                    }
                    item == MusicLibraryPlaceholderState.Idle -> {
                        loadMore.isVisible = false
                        progressBar.isVisible = false
                    }
                }
            }
        }
    }

    /**
     * VIEW_TYPE_TRACK is returned for every position but the last one in getItemViewType.
     */
    companion object {
        private const val VIEW_TYPE_LOAD_MORE = 1
        private const val VIEW_TYPE_TRACK = 0
    }
}
