/*
 * Builds sticker effect parameters from a view whose tags hold a GIF drawable and its Sticker
 * record, returning null when either tag is missing or of another type. The width is the default
 * sticker size and the height keeps the GIF's aspect ratio.
 */
package com.fenriro.sdk.veui.domain

import android.view.View
import com.fenriro.sdk.veui.R
import com.bumptech.glide.load.resource.gif.GifDrawable
import java.nio.ByteBuffer
import kotlin.math.roundToInt

data class StickerEffectCreationParams(
    val stickerBuffer: ByteBuffer,
    val width: Int,
    val height: Int,
    val hiResUrl: String,
    val title: String,
    val id: String
) {
    companion object {
        @JvmStatic
        fun create(view: View): StickerEffectCreationParams? {
            // With no context the size falls back to 0, so the result is a 0x0 sticker.
            val stickerSize = view.context?.resources?.getDimensionPixelSize(R.dimen.editor_sticker_default_size) ?: 0
            val stickerResource = view.getTag(R.id.tag_editor_sticker_resource)
            val gifDrawable = stickerResource as? GifDrawable
            return if (gifDrawable != null) {
                val stickerInfo = view.getTag(R.id.tag_editor_sticker_data) as? Sticker
                if (stickerInfo != null) {
                    // Example: a 400x200 GIF gives a ratio of 2.0, so a 120 px width yields a
                    // height of 60.
                    val originalRatio = gifDrawable.intrinsicWidth.toDouble() / gifDrawable.intrinsicHeight
                    val width = stickerSize
                    val height = (width / originalRatio).roundToInt()
                    val stickerBuffer = gifDrawable.buffer
                    val hiResUrl = stickerInfo.originalUrl
                    StickerEffectCreationParams(stickerBuffer, width, height, hiResUrl, stickerInfo.title, stickerInfo.id)
                } else {
                    null
                }
            } else {
                null
            }
        }
    }
}
