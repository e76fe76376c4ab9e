/*
 * Renders the music library's featured screen as a RecyclerView list in which each row is one
 * section: a track list, a grid of collections or a grid of genres. The row's FeatureCategory
 * ordinal serves as its view type, so onCreateViewHolder picks the matching holder and binding,
 * and onBindViewHolder hands the row's FeaturedItem to that holder's onBind. Holders clear and
 * rebuild their child views on every bind, load covers through the shared ImageLoader and pass
 * cell taps to the MusicLibraryActionCallback.
 */
package com.fenriro.sdk.audiobrowser.ui.musiclibrary

import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.GridLayout
import android.widget.ImageView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.fenriro.sdk.audiobrowser.R
import com.fenriro.sdk.audiobrowser.databinding.ItemMusicLibraryCollectionCellBinding
import com.fenriro.sdk.audiobrowser.databinding.ItemMusicLibraryGenreCellBinding
import com.fenriro.sdk.audiobrowser.databinding.ItemMusicLibraryGridHolderBinding
import com.fenriro.sdk.audiobrowser.databinding.ItemMusicLibraryTrackBinding
import com.fenriro.sdk.audiobrowser.databinding.ItemMusicLibraryTracksHolderBinding
import com.fenriro.sdk.audiobrowser.domain.DummyMusicLibraryDataProvider
import com.fenriro.sdk.audiobrowser.domain.TrackCategory
import com.fenriro.sdk.core.domain.ImageLoader
import com.fenriro.sdk.core.ui.ext.setOneFirePerIntervalClickListener
import kotlinx.android.extensions.LayoutContainer

/**
 * Diff rules for submitList: a row's identity is its section type alone, so lists with the same
 * categories in the same order are matched row for row.
 */
private val DIFF_CALLBACK = object : DiffUtil.ItemCallback<FeaturedAdapter.FeaturedItem>() {
    // If a list holds two sections of one type, DiffUtil treats them as the same item.
    override fun areItemsTheSame(oldItem: FeaturedAdapter.FeaturedItem, newItem: FeaturedAdapter.FeaturedItem) =
        oldItem.type == newItem.type

    // Data class equality covers type, header and the whole sectionItems list, so a change to any
    // single item rebinds the section.
    override fun areContentsTheSame(oldItem: FeaturedAdapter.FeaturedItem, newItem: FeaturedAdapter.FeaturedItem) =
        oldItem == newItem
}

/**
 * Holders are inner classes so they can use imageLoader, actionCallback and the cover provider
 * kept here.
 */
internal class FeaturedAdapter(
    private val imageLoader: ImageLoader,
    private val actionCallback: MusicLibraryActionCallback,
) : ListAdapter<FeaturedAdapter.FeaturedItem, FeaturedAdapter.AbstractFeaturedViewHolder<FeaturedAdapter.FeaturedItem>>(DIFF_CALLBACK) {

    /**
     * One provider per adapter; every collection and genre cell asks it for a cover URI, passing
     * the category's imageUri, on each bind.
     */
    private val temporaryCoversProvider: DummyMusicLibraryDataProvider = DummyMusicLibraryDataProvider()

    override fun getItemViewType(position: Int): Int {
        // The view type is the enum ordinal, so a COLLECTIONS row gives 1. onCreateViewHolder
        // matches on the same ordinals, so both stay in step if the enum is reordered.
        return currentList[position].type.ordinal
    }

    /**
     * Any view type that is not one of the three ordinals throws IllegalStateException.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AbstractFeaturedViewHolder<FeaturedItem> {
        return when (viewType) {
            FeatureCategory.TRACKS.ordinal -> {
                TracksViewHolder(ItemMusicLibraryTracksHolderBinding.inflate(LayoutInflater.from(parent.context), parent, false))
            }

            FeatureCategory.COLLECTIONS.ordinal -> {
                CollectionsViewHolder(ItemMusicLibraryGridHolderBinding.inflate(LayoutInflater.from(parent.context), parent, false))
            }

            // Genres inflate the same grid binding as collections but have their own view type, so
            // a recycled collections holder is never bound to a genres section.
            FeatureCategory.GENRES.ordinal -> {
                GenresViewHolder(ItemMusicLibraryGridHolderBinding.inflate(LayoutInflater.from(parent.context), parent, false))
            }

            else -> throw IllegalStateException("Unknown ViewHolder type")
        }
    }

    override fun onBindViewHolder(holder: AbstractFeaturedViewHolder<FeaturedItem>, position: Int) {
        holder.onBind(currentList[position])
    }

    // Zero width with weight 1 lets cells share the grid row evenly
    private fun setGridLayoutParams(v: View) {
        // Both specs use an UNDEFINED start, so GridLayout puts each cell in the next free slot.
        val params = GridLayout.LayoutParams(
            GridLayout.spec(GridLayout.UNDEFINED, 1.0f),
            GridLayout.spec(GridLayout.UNDEFINED, 1.0f),
        ).apply {
            width = 0
        }
        v.layoutParams = params
    }

    /**
     * Collection covers get rounded corners, with the radius given in pixels. Genre covers are
     * drawn as circles instead.
     */
    private fun loadCollectionCover(image: ImageView, uri: Uri, cornerRadius: Int) {
        imageLoader.loadImage(
            view = image,
            uri = uri,
            cornerRadiusPx = cornerRadius,
        )
    }

    private fun loadGenreCover(image: ImageView, uri: Uri) {
        imageLoader.loadImage(
            view = image,
            uri = uri,
            isCircle = true,
        )
    }

    /**
     * Describes one section: type picks the holder, header is the section title and sectionItems
     * become its rows or cells.
     */
    internal data class FeaturedItem(
        val type: FeatureCategory,
        val header: String,
        val sectionItems: List<TrackCategory>,
    )

    inner class TracksViewHolder(private val binding: ItemMusicLibraryTracksHolderBinding)
        : AbstractFeaturedViewHolder<FeaturedItem>(binding.root) {
        override fun onBind(data: FeaturedItem) {
            with(binding) {
                tracksHeader.text = data.header

                // tracksLayout is the row's root, so only the track rows after its own children go.
                val fixedViews = tracksLayout.indexOfChild(viewAllButton) + 1
                // Removes every child after viewAllButton. For example, with viewAllButton at
                // index 1 and 5 children, fixedViews is 2 and 3 views go. Without this step a
                // recycled holder would append tracks again on each rebind.
                tracksLayout.removeViews(fixedViews, tracksLayout.childCount - fixedViews)
                data.sectionItems.forEach {
                    // One track row is added per item. tracksLayout is passed as the parent only
                    // for layout params, and addView attaches the row afterwards.
                    val item = ItemMusicLibraryTrackBinding.inflate(
                        LayoutInflater.from(root.context), tracksLayout, false
                    )
                    tracksLayout.addView(item.root)
                }
            }
        }
    }

    inner class CollectionsViewHolder(private val binding: ItemMusicLibraryGridHolderBinding)
        : AbstractFeaturedViewHolder<FeaturedItem>(binding.root) {
        override fun onBind(data: FeaturedItem) {
            with(binding) {
                header.text = data.header
                viewAllButton.setOneFirePerIntervalClickListener {
                    actionCallback.onOpenAllCategories()
                }

                // Drops the cells from an earlier bind so a recycled holder shows only this
                // section's items.
                gridLayout.removeAllViews()
                data.sectionItems.forEach { category ->
                    gridLayout.addView(
                        ItemMusicLibraryCollectionCellBinding.inflate(
                            LayoutInflater.from(root.context), gridLayout, false
                        ).apply {
                            // The params are set before addView, so the cell takes its weighted
                            // share of the grid as soon as it is added.
                            setGridLayoutParams(root)
                            collectionName.text = category.title
                            root.setOneFirePerIntervalClickListener {
                                actionCallback.onOpenCategory(category)
                            }
                            // The corner radius is read from resources again for each cell.
                            loadCollectionCover(
                                collectionCover, temporaryCoversProvider.getRandomCollectionUri(category.imageUri),
                                binding.root.resources.getDimensionPixelSize(R.dimen.music_library_collection_image_rounding)
                            )
                        }.root
                    )
                }
            }
        }
    }

    /**
     * Works like the collections holder, but with genre cells, circular covers and the genre
     * callbacks.
     */
    inner class GenresViewHolder(private val binding: ItemMusicLibraryGridHolderBinding)
        : AbstractFeaturedViewHolder<FeaturedItem>(binding.root) {
        override fun onBind(data: FeaturedItem) {
            with(binding) {
                header.text = data.header

                viewAllButton.setOneFirePerIntervalClickListener {
                    actionCallback.onOpenAllGenres()
                }

                // Same clearing as for collections, because grid holders are recycled across
                // binds.
                gridLayout.removeAllViews()
                data.sectionItems.forEach { category ->
                    gridLayout.addView(
                        ItemMusicLibraryGenreCellBinding.inflate(
                            LayoutInflater.from(root.context), gridLayout, false
                        ).apply {
                            setGridLayoutParams(root)
                            genreTitle.text = category.title
                            root.setOneFirePerIntervalClickListener {
                                actionCallback.onOpenGenre(category)
                            }
                            loadGenreCover(
                                genreCover, temporaryCoversProvider.getRandomGenreCover(category.imageUri),
                            )
                        }.root
                    )
                }
            }
        }
    }

    /**
     * containerView returns itemView so that LayoutContainer view lookups resolve inside this row.
     */
    abstract class AbstractFeaturedViewHolder<T>(view: View): RecyclerView.ViewHolder(view), LayoutContainer {
        override val containerView: View
            get() = itemView

        abstract fun onBind(data: T)
    }

    /**
     * Declaration order matters because the ordinals are the adapter's view types.
     */
    internal enum class FeatureCategory {
        TRACKS, COLLECTIONS, GENRES
    }
}
