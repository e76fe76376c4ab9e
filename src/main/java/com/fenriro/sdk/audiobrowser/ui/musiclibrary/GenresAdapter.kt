/*
 * Renders TrackCategory genres as cells with a title and a cover, and diffs updates through
 * TrackCategoryItemDiffCallback. Each view holder binds one category. A tap on the whole cell goes
 * to actionCallback.onOpenGenre with that category, and the cover is loaded through the adapter's
 * image loader.
 */
package com.fenriro.sdk.audiobrowser.ui.musiclibrary

import android.net.Uri
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.fenriro.sdk.audiobrowser.data.musicLibrary.TrackCategoryItemDiffCallback
import com.fenriro.sdk.audiobrowser.databinding.ItemMusicLibraryGenreCellBinding
import com.fenriro.sdk.audiobrowser.domain.DummyMusicLibraryDataProvider
import com.fenriro.sdk.audiobrowser.domain.TrackCategory
import com.fenriro.sdk.core.domain.ImageLoader
import com.fenriro.sdk.core.ui.ext.setOneFirePerIntervalClickListener

class GenresAdapter(
    private val imageLoader: ImageLoader,
    internal val actionCallback: MusicLibraryActionCallback
) : ListAdapter<TrackCategory, GenresAdapter.GenreViewHolder>(TrackCategoryItemDiffCallback()) {

    /**
     * The loader gets whatever getRandomGenreCover returns for a category's imageUri, not that URI
     * itself.
     */
    private val temporaryCoversProvider = DummyMusicLibraryDataProvider()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GenreViewHolder {
        val binding = ItemMusicLibraryGenreCellBinding.inflate(
            LayoutInflater.from(parent.context),
            parent, false
        )

        return GenreViewHolder(binding)
    }

    override fun onBindViewHolder(holder: GenreViewHolder, position: Int) {
        // currentList is the last list given to submitList, so position indexes it directly.
        val category = currentList[position]
        holder.onBind(category)
    }

    private fun loadGenreCover(view: ImageView, uri: Uri) = imageLoader.loadImage(
        view, temporaryCoversProvider.getRandomGenreCover(uri), centerCrop = true
    )

    /**
     * Inner, so it can reach the adapter's actionCallback and loadGenreCover.
     */
    inner class GenreViewHolder(private val binding: ItemMusicLibraryGenreCellBinding) :
        RecyclerView.ViewHolder(binding.root) {

        fun onBind(data: TrackCategory) {
            binding.genreTitle.text = data.title
            // The listener is replaced on every bind, so a recycled holder reports the category it
            // now shows.
            binding.root.setOneFirePerIntervalClickListener {
                actionCallback.onOpenGenre(data)
            }
            loadGenreCover(binding.genreCover, data.imageUri)
        }
    }
}
