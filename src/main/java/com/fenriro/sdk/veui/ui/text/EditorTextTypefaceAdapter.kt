/*
 * Lists the fonts for text on video, each row showing the font's name in that font; the checked
 * row is drawn selected and in yellow. select moves the check by its position in currentList and
 * rebinds the old and new rows. A click only reports the font.
 */
package com.fenriro.sdk.veui.ui.text

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.fenriro.sdk.veui.R
import com.fenriro.sdk.veui.databinding.ItemTextEditorTypefaceBinding
import com.fenriro.sdk.veui.domain.textonvideo.TextOnVideoTypeface

/**
 * The fonts, each shown by its name in its own typeface. A click hands the font to
 * onTypefaceSelected, which selects it.
 */
class EditorTextTypefaceAdapter(
    private val onTypefaceSelected: (TextOnVideoTypeface) -> Unit
) : ListAdapter<TextOnVideoTypeface, EditorTextTypefaceAdapter.TypefaceViewHolder>(DIFF) {

    var checkedTypefaceIndex = 0
        private set

    /**
     * Name of the checked font, or an empty string when the list is empty or the index is past its
     * end.
     */
    val currentFontName: String
        get() = currentList.getOrNull(checkedTypefaceIndex)?.name.orEmpty()

    fun select(typeface: TextOnVideoTypeface) {
        val index = currentList.indexOf(typeface)
        // A font not in currentList leaves the check where it was.
        if (index == -1) return
        val previous = checkedTypefaceIndex
        checkedTypefaceIndex = index
        notifyItemChanged(previous)
        notifyItemChanged(index)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TypefaceViewHolder =
        TypefaceViewHolder(ItemTextEditorTypefaceBinding.inflate(LayoutInflater.from(parent.context), parent, false).root)

    override fun onBindViewHolder(holder: TypefaceViewHolder, position: Int) {
        val item = getItem(position)
        val textView = holder.itemView as TextView
        textView.text = item.name
        textView.typeface = item.typeface
        // The checked row is marked selected and coloured yellow, and every other row is set back
        // to white, because a recycled view keeps the state of its last bind.
        textView.isSelected = position == checkedTypefaceIndex
        textView.setTextColor(
            ContextCompat.getColor(
                textView.context,
                if (position == checkedTypefaceIndex) R.color.text_on_video_yellow else R.color.text_on_video_white
            )
        )
        textView.setOnClickListener { onTypefaceSelected(item) }
    }

    class TypefaceViewHolder(view: TextView) : RecyclerView.ViewHolder(view)

    private companion object {
        val DIFF = object : DiffUtil.ItemCallback<TextOnVideoTypeface>() {
            // Fonts with the same name are the same row; equality of the whole font decides
            // whether that row is rebound.
            override fun areItemsTheSame(oldItem: TextOnVideoTypeface, newItem: TextOnVideoTypeface) =
                oldItem.name == newItem.name
            override fun areContentsTheSame(oldItem: TextOnVideoTypeface, newItem: TextOnVideoTypeface) =
                oldItem == newItem
        }
    }
}
