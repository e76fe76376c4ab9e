/*
 * Shows one screen of the music library in a single RecyclerView, choosing what to show from the
 * MusicLibraryAction passed in its arguments. At view creation, each action picks an adapter and
 * layout manager, asks the activity-scoped view model to load data, and observes the LiveData that
 * carries the results. Adapter callbacks send navigation and playback requests back to the view
 * model and do not act on them here. Create the fragment through newInstance so the action is
 * present; stopping the fragment also stops playback.
 */
package com.fenriro.sdk.audiobrowser.ui.musiclibrary

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import com.fenriro.sdk.audiobrowser.R
import com.fenriro.sdk.audiobrowser.data.BrowserTrackData
import com.fenriro.sdk.audiobrowser.databinding.FragmentContentMusicLibraryBinding
import com.fenriro.sdk.audiobrowser.domain.TrackCategory
import com.fenriro.sdk.audiobrowser.ui.MusicLibraryViewModel
import com.fenriro.sdk.audiobrowser.ui.MusicLibraryViewModel.MusicLibraryAction
import com.fenriro.sdk.core.domain.ImageLoader
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.sharedViewModel
import org.koin.core.parameter.parametersOf

class ContentMusicLibraryFragment : Fragment() {

    private var _binding: FragmentContentMusicLibraryBinding? = null
    /**
     * Throws if used before onCreateView or after onDestroyView, so it is only valid while the
     * view exists.
     */
    private val binding get() = _binding!!

    /**
     * Scoped to the hosting activity, so categories, tracks and playback state are shared with
     * other fragments in that activity.
     */
    private val musicLibraryViewModel: MusicLibraryViewModel by sharedViewModel()
    /**
     * Resolved lazily, so requireActivity runs on first use in initView, when the fragment is
     * already attached.
     */
    private val imageLoader: ImageLoader by inject { parametersOf(requireActivity().baseContext) }
    private var action: MusicLibraryAction? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Read once per fragment instance; it is null when no arguments were set, and initView
        // then fails.
        action = arguments?.getParcelable(ARG_ACTION)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentContentMusicLibraryBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView()
    }

    private fun initView() {
        // Each branch sets up the adapter and layout manager, requests a load, and attaches
        // observers tied to viewLifecycleOwner, so they detach when the view is destroyed. An
        // unknown or null action ends in the else branch and throws.
        when (action) {
            is MusicLibraryAction.OpenAllCategories -> {
                val collectionsAdapter = CollectionsAdapter(imageLoader, musicLibraryActionCallback)
                binding.contentRecycler.adapter = collectionsAdapter

                // Two-column grid; the same count goes to the margin decoration below so spacing
                // matches the columns.
                binding.contentRecycler.layoutManager =
                    GridLayoutManager(context, COLLECTION_COLUMNS_NUMBER)
                musicLibraryViewModel.getAllCollections()
                observeCategories(collectionsAdapter)

                setAdditionalMargins(COLLECTION_COLUMNS_NUMBER)
            }

            is MusicLibraryAction.OpenAllGenres -> {
                val genresAdapter = GenresAdapter(imageLoader, musicLibraryActionCallback)
                binding.contentRecycler.adapter = genresAdapter

                binding.contentRecycler.layoutManager = LinearLayoutManager(context)
                musicLibraryViewModel.getAllGenres()
                observeGenres(genresAdapter)

                // Genres use a vertical list, so the margins are computed for a single column.
                setAdditionalMargins(GENRE_COLUMNS_NUMBER)
            }

            is MusicLibraryAction.OpenCategory -> {
                val subcollectionsAdapter = SubcollectionsAdapter(musicLibraryActionCallback)
                binding.contentRecycler.adapter = subcollectionsAdapter

                binding.contentRecycler.layoutManager = LinearLayoutManager(context)
                // An explicit cast is needed because action is a mutable property, which Kotlin
                // cannot smart-cast.
                musicLibraryViewModel.getCollection((action as MusicLibraryAction.OpenCategory).category)
                observeSubcategories(subcollectionsAdapter)
            }

            is MusicLibraryAction.OpenTracks -> {
                musicLibraryViewModel.getTracks((action as MusicLibraryAction.OpenTracks).category)

                // Scrolling near the end calls onLoadMore, which asks the view model for the next
                // page; new rows arrive through musicLibraryTracks.
                val tracksAdapter = TracksAdapter(
                    imageLoader = imageLoader,
                    actionCallback = musicLibraryActionCallback,
                    trackCallback = trackAdapterCallback,
                    durationFormatter = musicLibraryViewModel.durationFormatter,
                    onLoadMore = { musicLibraryViewModel.getMoreTracks() }
                )
                binding.contentRecycler.adapter = tracksAdapter
                binding.contentRecycler.layoutManager =
                    NoPredictiveAnimationsLinearLayoutManager(context)
                observeTracks(tracksAdapter)
            }

            is MusicLibraryAction.OpenGenre -> {
                musicLibraryViewModel.getGenreTracks((action as MusicLibraryAction.OpenGenre).category)

                val tracksAdapter = TracksAdapter(
                    imageLoader = imageLoader,
                    actionCallback = musicLibraryActionCallback,
                    trackCallback = trackAdapterCallback,
                    durationFormatter = musicLibraryViewModel.durationFormatter,
                    onLoadMore = { musicLibraryViewModel.getMoreTracks() }
                )
                binding.contentRecycler.adapter = tracksAdapter
                binding.contentRecycler.layoutManager =
                    NoPredictiveAnimationsLinearLayoutManager(context)
                observeTracks(tracksAdapter)
            }

            else -> throw IllegalArgumentException("Music Library has no such action")
        }
    }

    /**
     * Converts the dimension resource to pixels and adds a decoration. It is called once per view,
     * and each new view has a fresh RecyclerView, so decorations do not pile up.
     */
    private fun setAdditionalMargins(columnsNumber: Int) {
        val margin =
            resources.getDimensionPixelSize(R.dimen.music_library_content_recycler_margin)
        val itemDecorator = RecyclerItemDecorator(margin, columnsNumber)
        binding.contentRecycler.addItemDecoration(itemDecorator)
    }

    private fun observeCategories(adapter: CollectionsAdapter) {
        musicLibraryViewModel.musicLibraryCategories.observe(viewLifecycleOwner) { categories ->
            adapter.submitList(categories)
        }
    }

    private fun observeGenres(adapter: GenresAdapter) {
        // Genres come from the same musicLibraryCategories LiveData as collections; which list it
        // holds depends on whether getAllGenres or getAllCollections ran.
        musicLibraryViewModel.musicLibraryCategories.observe(viewLifecycleOwner) { genres ->
            adapter.submitList(genres)
        }
    }

    private fun observeSubcategories(adapter: SubcollectionsAdapter) {
        musicLibraryViewModel.musicLibrarySubcategories.observe(viewLifecycleOwner) { subcategories ->
            adapter.submitList(subcategories)
        }
    }

    private fun observeTracks(tracksAdapter: TracksAdapter) {
        musicLibraryViewModel.musicLibraryTracks.observe(viewLifecycleOwner) { tracks ->
            tracksAdapter.submitList(tracks)
        }

        // The adapter gets every placeholder state, but the full-screen progress bar shows only
        // for LoadingFirstData; later page loads rely on the adapter's own placeholder.
        musicLibraryViewModel.musicLibraryProgressState.observe(viewLifecycleOwner) { state ->
            tracksAdapter.placeholderState = state

            binding.progressBar.isVisible =
                state is MusicLibraryViewModel.MusicLibraryPlaceholderState.LoadingFirstData
        }

        // Finds the first track marked as playing, for example index 2 in a list of five, and
        // updates only that row's progress. If no track plays, indexOfFirst gives -1 and the
        // update is skipped; if the row is off screen, there is no holder and nothing changes.
        musicLibraryViewModel.selectedTrackCurrentPosition.observe(viewLifecycleOwner) { currentPosition ->
            val position = tracksAdapter.currentList.indexOfFirst { track -> track.isPlaying }
            val holder = binding.contentRecycler.findViewHolderForLayoutPosition(position)

            (holder as? TracksAdapter.TrackViewHolder)?.let { trackViewHolder ->
                if (position != -1) {
                    trackViewHolder.updatePlayingProgress(currentPosition)
                }
            }
        }
    }

    /**
     * Only forwards navigation requests to the view model; the fragment does not open the next
     * screen itself.
     */
    private val musicLibraryActionCallback: MusicLibraryActionCallback =
        object : MusicLibraryActionCallback {
            override fun onOpenAllCategories() {
                musicLibraryViewModel.openAllCategories()
            }

            override fun onOpenAllGenres() {
                musicLibraryViewModel.openAllGenres()
            }

            override fun onOpenCategory(category: TrackCategory) {
                musicLibraryViewModel.openCategory(category)
            }

            override fun onOpenGenre(category: TrackCategory) {
                musicLibraryViewModel.openGenre(category)
            }
        }

    /**
     * Forwards play, select and cancel events for a track to the view model unchanged.
     */
    private val trackAdapterCallback = object : TracksAdapter.TrackCallback {
        override fun onTogglePlayback(data: BrowserTrackData.Track) {
            musicLibraryViewModel.togglePlayback(data)
        }

        override fun onTrackSelected(data: BrowserTrackData.Track) {
            musicLibraryViewModel.onTrackSelected(data)
        }

        override fun onTrackCanceled(data: BrowserTrackData.Track) {
            musicLibraryViewModel.onTrackCanceled(data)
        }
    }

    override fun onStop() {
        super.onStop()
        // Runs whenever the fragment stops, such as when the app goes to the background, so no
        // preview keeps playing unseen.
        musicLibraryViewModel.stopPlayback()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the binding so views are not held after destruction; binding must not be used
        // after this point.
        _binding = null
    }

    companion object {
        private const val ARG_ACTION = "arg_action"

        /**
         * Column counts go to RecyclerItemDecorator; the grid count also sets the
         * GridLayoutManager span.
         */
        private const val COLLECTION_COLUMNS_NUMBER = 2
        private const val GENRE_COLUMNS_NUMBER = 1

        @JvmStatic
        fun newInstance(action: MusicLibraryAction) = ContentMusicLibraryFragment().apply {
            arguments = Bundle().apply {
                putParcelable(ARG_ACTION, action)
            }
        }
    }
}
