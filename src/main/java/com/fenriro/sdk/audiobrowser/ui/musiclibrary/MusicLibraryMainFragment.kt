/*
 * Hosts the music library's tab pager. onCreateView inflates the binding, onViewCreated gives the
 * pager a one-page adapter and links the tabs, and onDestroyView drops the binding. The binding
 * can be used only between those two calls.
 */
package com.fenriro.sdk.audiobrowser.ui.musiclibrary

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.fenriro.sdk.audiobrowser.R
import com.fenriro.sdk.audiobrowser.databinding.FragmentMusicLibraryMainBinding
import com.google.android.material.tabs.TabLayoutMediator

/**
 * The music library's first screen: its tabs, of which the featured collections and genres are
 * the one there is.
 */
class MusicLibraryMainFragment : Fragment() {

    private var _binding: FragmentMusicLibraryMainBinding? = null
    /**
     * Throws when read while _binding is null, before onCreateView or after onDestroyView.
     */
    private val binding get() = _binding!!

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentMusicLibraryMainBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Built with this fragment, so the page fragment lives in this fragment's child manager
        // and follows its lifecycle.
        binding.musicLibraryViewPager.adapter = object : FragmentStateAdapter(this) {
            override fun getItemCount() = 1

            override fun createFragment(position: Int): Fragment = FeaturedMusicLibraryFragment.newInstance()
        }
        // attach() needs the pager's adapter to be set already; every tab gets the featured label
        // whatever its position.
        TabLayoutMediator(binding.musicLibraryTabs, binding.musicLibraryViewPager) { tab, _ ->
            tab.setText(R.string.music_library_featured)
        }.attach()
        binding.musicLibraryProgress.visibility = View.GONE
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cleared so the destroyed views aren't kept while the fragment itself stays alive.
        _binding = null
    }

    companion object {
        fun newInstance() = MusicLibraryMainFragment()
    }
}
