package com.fenriro.sdk.veui.ui.interaction

import androidx.annotation.DimenRes
import com.fenriro.sdk.veui.R

/**
 * The text size and vertical padding of the interest view for a text of at most [maxLength]
 * characters: the longer the interest, the smaller its text.
 */
enum class InterestSize(
    val maxLength: Int,
    @DimenRes val textSizeResId: Int,
    @DimenRes val paddingResId: Int
) {
    LARGE(10, R.dimen.interaction_interest_large_text_size, R.dimen.interaction_interest_large_padding),
    MEDIUM(18, R.dimen.interaction_interest_medium_text_size, R.dimen.interaction_interest_medium_padding),
    SMALL(Int.MAX_VALUE, R.dimen.interaction_interest_small_text_size, R.dimen.interaction_interest_small_padding);

    companion object {
        /** The first size whose length bound holds [text]; an empty or null text takes the largest. */
        fun findBestSize(text: CharSequence?): InterestSize {
            val length = text?.length ?: 0
            return values().first { length <= it.maxLength }
        }
    }
}
