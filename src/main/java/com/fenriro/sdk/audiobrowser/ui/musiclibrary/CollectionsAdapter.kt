/*
 * Shows categories as grid cells through a ListAdapter, which diffs lists by category id. Each
 * bind sets the title, a throttled tap that hands the category to the callback, and a rounded
 * cover image.
 */
package com.fenriro.sdk.audiobrowser.ui.musiclibrary

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.fenriro.sdk.audiobrowser.R
import com.fenriro.sdk.audiobrowser.data.musicLibrary.TrackCategoryItemDiffCallback
import com.fenriro.sdk.audiobrowser.databinding.ItemMusicLibraryCollectionCellBinding
import com.fenriro.sdk.audiobrowser.domain.DummyMusicLibraryDataProvider
import com.fenriro.sdk.audiobrowser.domain.TrackCategory
import com.fenriro.sdk.core.domain.ImageLoader
import com.fenriro.sdk.core.ui.ext.setOneFirePerIntervalClickListener

/**
 * All collections as grid cells; a tap opens the collection.
 */
class CollectionsAdapter(
    private val imageLoader: ImageLoader,
    private val actionCallback: MusicLibraryActionCallback
) : ListAdapter<TrackCategory, CollectionsAdapter.CollectionViewHolder>(TrackCategoryItemDiffCallback()) {

    /**
     * Each cover uri goes through this provider, and what the provider returns is the image that
     * gets loaded.
     */
    private val temporaryCoversProvider = DummyMusicLibraryDataProvider()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = CollectionViewHolder(
        ItemMusicLibraryCollectionCellBinding.inflate(LayoutInflater.from(parent.context), parent, false)
    )

    override fun onBindViewHolder(holder: CollectionViewHolder, position: Int) {
        // currentList is the list last submitted to the adapter; position indexes into it.
        holder.onBind(currentList[position])
    }

    inner class CollectionViewHolder(private val binding: ItemMusicLibraryCollectionCellBinding) :
        RecyclerView.ViewHolder(binding.root) {

        fun onBind(data: TrackCategory) {
            binding.collectionName.text = data.title
            // Set on every bind, so a recycled cell opens the category it shows now rather than an
            // earlier one.
            binding.root.setOneFirePerIntervalClickListener { actionCallback.onOpenCategory(data) }
            // The corner radius is read in pixels from resources on each bind.
            imageLoader.loadImage(
                binding.collectionCover,
                temporaryCoversProvider.getRandomCollectionUri(data.imageUri),
                cornerRadiusPx = binding.root.resources.getDimensionPixelSize(R.dimen.music_library_collection_image_rounding)
            )
        }
    }
}
