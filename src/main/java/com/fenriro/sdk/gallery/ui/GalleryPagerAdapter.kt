/*
 * Builds one ViewPager2 page per entry in mediaTypes. Each page is a GalleryFragment whose args
 * carry the shared mode and the media type of that position.
 */
package com.fenriro.sdk.gallery.ui

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.fenriro.sdk.core.domain.OpenGalleryMode
import com.fenriro.sdk.core.media.MediaType

internal class GalleryPagerAdapter(
    private val mode: OpenGalleryMode,
    fragmentManager: FragmentManager,
    lifecycle: Lifecycle,
    val mediaTypes: List<MediaType>
) : FragmentStateAdapter(fragmentManager, lifecycle) {

    override fun getItemCount(): Int {
        return mediaTypes.size
    }

    /**
     * The position indexes mediaTypes, so page order follows the list. Because when is used as an
     * expression, it covers every MediaType; multi-choice keeps its default of true.
     */
    override fun createFragment(position: Int): Fragment =
        when (mediaTypes[position]) {
            MediaType.Video ->
                GalleryFragment.newInstance(GalleryArgs(mode, galleryMediaType = GalleryMediaType.VIDEO))
            MediaType.Image ->
                GalleryFragment.newInstance(GalleryArgs(mode, galleryMediaType = GalleryMediaType.IMAGE))
        }

}
