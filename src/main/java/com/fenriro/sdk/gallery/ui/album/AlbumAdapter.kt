/*
 * Shows a list of Album items in a RecyclerView, one item_album row per album, and passes row taps
 * to the callback given at construction. The ListAdapter base diffs submitted lists with
 * DIFF_CALLBACK. onCreateViewHolder inflates a row, and onBindViewHolder hands the album at that
 * position to the view holder's bind, which fills in the title, count and thumbnail and sets the
 * click listener.
 */
package com.fenriro.sdk.gallery.ui.album

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

import com.fenriro.sdk.core.data.MediaValidationResultType
import com.fenriro.sdk.core.domain.ImageLoader
import com.fenriro.sdk.core.ui.ext.getLayoutInflater
import com.fenriro.sdk.gallery.R
import com.fenriro.sdk.gallery.data.Album

import kotlinx.android.extensions.LayoutContainer

internal class AlbumAdapter(
    private val imageLoader: ImageLoader,
    private val onAlbumClickedCallback: (album: Album) -> Unit
) : ListAdapter<Album, AlbumAdapter.AlbumViewHolder>(DIFF_CALLBACK) {

    init {
        // Item ids are not stable, so RecyclerView tells rows apart by position and the list diff
        // rather than by getItemId.
        setHasStableIds(false)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AlbumViewHolder {
        return AlbumViewHolder(parent.context.getLayoutInflater().inflate(R.layout.item_album, parent, false))
    }

    override fun onBindViewHolder(holder: AlbumViewHolder, position: Int) {
        getItem(position)?.let { album ->
            holder.bind(album)
        }
    }

    internal inner class AlbumViewHolder(val view: View) : RecyclerView.ViewHolder(view),
        LayoutContainer {
        /**
         * Returns itemView, the same view passed to the constructor, so findViewById calls search
         * this row only.
         */
        override val containerView: View
            get() = itemView

        /**
         * Renders the count as plain digits with no label, so an itemsCount of 12 becomes "12".
         */
        private fun getFormattedItemsCount(album: Album): String {
            return album.itemsCount.toString()
        }

        fun bind(album: Album) {
            // Only an empty title falls back to the untitled string resource; a title of a single
            // space is not empty and is shown as it stands.
            val displayName =
                album.title.ifEmpty { containerView.context.getString(R.string.gallery_album_untitled) }

            containerView.findViewById<TextView>(R.id.albumItemTitleView).text = displayName

            containerView.findViewById<TextView>(R.id.albumItemImagesCountView).text =
                getFormattedItemsCount(album)

            // The listener is replaced on every bind, so a recycled row reports its current album
            // rather than the one it showed before.
            containerView.setOnClickListener { onAlbumClickedCallback(album) }

            // Only a VALID_FILE result has its sourceUri loaded; any other result skips loading
            // and shows the error placeholder directly.
            if (album.validationResult == MediaValidationResultType.VALID_FILE) {
                imageLoader.loadImage(
                    view = containerView.findViewById(R.id.albumItemThumbnailView),
                    uri = album.sourceUri,
                    errorPlaceholderRes = R.drawable.bg_image_placeholder_error
                )
            } else {
                containerView.findViewById<ImageView>(R.id.albumItemThumbnailView).setImageResource(R.drawable.bg_image_placeholder_error)
            }
        }
    }
}
