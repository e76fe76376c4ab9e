/*
 * Shows TrackCategory items as rows. ListAdapter uses TrackCategoryItemDiffCallback to work out
 * what changed when a new list is submitted. Each bound row shows its title, and a tap on it
 * passes that row's category to actionCallback.onOpenCategory.
 */
package com.fenriro.sdk.audiobrowser.ui.musiclibrary

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.fenriro.sdk.audiobrowser.data.musicLibrary.TrackCategoryItemDiffCallback
import com.fenriro.sdk.audiobrowser.databinding.ItemMusicLibrarySubcollectionBinding
import com.fenriro.sdk.audiobrowser.domain.TrackCategory
import com.fenriro.sdk.core.ui.ext.setOneFirePerIntervalClickListener

/**
 * The subcollections of a collection as rows; a tap opens the subcollection.
 */
class SubcollectionsAdapter(
    private val actionCallback: MusicLibraryActionCallback
) : ListAdapter<TrackCategory, SubcollectionsAdapter.SubcollectionViewHolder>(TrackCategoryItemDiffCallback()) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = SubcollectionViewHolder(
        ItemMusicLibrarySubcollectionBinding.inflate(LayoutInflater.from(parent.context), parent, false)
    )

    override fun onBindViewHolder(holder: SubcollectionViewHolder, position: Int) {
        // currentList is the list that ListAdapter holds after applying the last submitted update.
        holder.onBind(currentList[position])
    }

    /**
     * Inner so the holder can reach the adapter's actionCallback.
     */
    inner class SubcollectionViewHolder(private val binding: ItemMusicLibrarySubcollectionBinding) :
        RecyclerView.ViewHolder(binding.root) {

        fun onBind(data: TrackCategory) {
            binding.subcollectionName.text = data.title
            // Set again on every bind with a closure over this bind's category, so a recycled row
            // reports the category it now shows.
            binding.root.setOneFirePerIntervalClickListener { actionCallback.onOpenCategory(data) }
        }
    }
}
