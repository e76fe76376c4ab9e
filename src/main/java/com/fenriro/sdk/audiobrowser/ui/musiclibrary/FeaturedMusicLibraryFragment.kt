/*
 * Shows the featured music library screen as a vertical list filled by FeaturedAdapter. The data
 * comes from the MusicLibraryViewModel shared with the activity. Once the view exists, the
 * fragment requests featured data labelled with the collections and genres strings. It then
 * observes musicLibraryFeaturedData and resubmits each new list, while adapter clicks go back to
 * the view model through one callback object.
 */
package com.fenriro.sdk.audiobrowser.ui.musiclibrary

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import com.fenriro.sdk.audiobrowser.R
import com.fenriro.sdk.audiobrowser.databinding.FragmentFeaturedMusicLibraryBinding
import com.fenriro.sdk.audiobrowser.domain.TrackCategory
import com.fenriro.sdk.audiobrowser.ui.MusicLibraryViewModel
import com.fenriro.sdk.core.domain.ImageLoader
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.sharedViewModel
import org.koin.core.parameter.parametersOf

class FeaturedMusicLibraryFragment : Fragment() {
    companion object {
        fun newInstance() = FeaturedMusicLibraryFragment()
    }

    /**
     * Non-null only between onCreateView and onDestroyView, so binding throws if it is read
     * outside that window.
     */
    private var _binding: FragmentFeaturedMusicLibraryBinding? = null
    private val binding get() = _binding!!

    /**
     * Koin's sharedViewModel scopes this to the host activity, so sibling fragments see the same
     * instance.
     */
    private val musicLibraryViewModel: MusicLibraryViewModel by sharedViewModel()
    /**
     * Resolved lazily on first access in onViewCreated, while the fragment is attached;
     * requireActivity would throw if detached.
     */
    private val imageLoader by inject<ImageLoader> { parametersOf(requireActivity().baseContext) }

    private val musicLibraryActionCallback = object : MusicLibraryActionCallback {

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

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentFeaturedMusicLibraryBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding.featuredRecycler.layoutManager = LinearLayoutManager(context)
        val adapter = FeaturedAdapter(imageLoader, musicLibraryActionCallback)

        // Requested on every view creation, including a return from the back stack, with titles in
        // the current locale.
        musicLibraryViewModel.getFeaturedData(listOf(
            resources.getString(R.string.music_library_collections),
            resources.getString(R.string.music_library_genres)
        ))

        val musicLibraryFeaturedData = musicLibraryViewModel.musicLibraryFeaturedData
        // Tied to viewLifecycleOwner, so a recreated view never adds a second observer; the latest
        // value arrives on registration, so the result of the request above is not missed.
        musicLibraryFeaturedData.observe(viewLifecycleOwner) { featuredData ->
            adapter.submitList(featuredData)
        }

        binding.featuredRecycler.adapter = adapter
    }

    /**
     * Forces a new layout pass of the root view whenever the fragment is resumed.
     */
    override fun onResume() {
        super.onResume()
        binding.root.requestLayout()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }
}
