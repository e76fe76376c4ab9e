/*
 * Defines the fixed colour palette for text on video and how colours pair up. Each constant holds
 * a colour resource. findByColor maps a stored resource id back to a constant, and getPairColor
 * picks the companion colour for the foreground or background role.
 */
package com.fenriro.sdk.veui.domain.textonvideo

import androidx.annotation.ColorRes
import com.fenriro.sdk.veui.R

internal enum class TextOnVideoColor(@ColorRes val colorRes: Int) {
    WHITE(R.color.text_on_video_white),
    BLACK(R.color.text_on_video_black),
    YELLOW(R.color.text_on_video_yellow),
    RED(R.color.text_on_video_red),
    BLUE(R.color.text_on_video_blue),
    GREEN_NEON(R.color.text_on_video_greenNeon),
    DARK_BLUE(R.color.text_on_video_darkBlue),
    PURPLE(R.color.text_on_video_purple),
    MINT_GREEN(R.color.text_on_video_mintGreen),
    BROWN(R.color.text_on_video_brown),
    MAIN_GRAY(R.color.text_on_video_mainGray),
    GRAY(R.color.text_on_video_gray),
    TRANSPARENT(R.color.text_on_video_transparent);

    companion object {

        val DEFAULT_FOREGROUND = WHITE

        /**
         * The palette offered for picking: every colour except TRANSPARENT, with WHITE first and
         * an order that differs from the declaration order.
         */
        val availableColors = arrayOf(
            DEFAULT_FOREGROUND,
            BLACK,
            RED,
            BLUE,
            DARK_BLUE,
            GREEN_NEON,
            YELLOW,
            PURPLE,
            MINT_GREEN,
            BROWN,
            MAIN_GRAY,
            GRAY
        )

        private val foregroundColorPairs = mapOf(
            WHITE to TRANSPARENT,
            BLACK to TRANSPARENT,
            YELLOW to TRANSPARENT,
            RED to TRANSPARENT,
            BLUE to TRANSPARENT,
            GREEN_NEON to TRANSPARENT,
            DARK_BLUE to TRANSPARENT,
            PURPLE to TRANSPARENT,
            MINT_GREEN to TRANSPARENT,
            BROWN to TRANSPARENT,
            MAIN_GRAY to TRANSPARENT,
            GRAY to TRANSPARENT
        )

        /**
         * Gives each colour a contrasting partner, for example YELLOW pairs with BLACK and RED
         * pairs with WHITE.
         */
        private val backgroundColorPairs = mapOf(
            WHITE to BLACK,
            BLACK to WHITE,
            YELLOW to BLACK,
            RED to WHITE,
            BLUE to WHITE,
            GREEN_NEON to WHITE,
            DARK_BLUE to WHITE,
            PURPLE to WHITE,
            MINT_GREEN to WHITE,
            BROWN to WHITE,
            MAIN_GRAY to WHITE,
            GRAY to BLACK
        )

        fun findByColor(
            @ColorRes colorRes: Int,
            defaultColor: TextOnVideoColor
        ): TextOnVideoColor {
            // Scans all constants in turn. An id that no constant uses returns defaultColor.
            return values().find { it.colorRes == colorRes } ?: defaultColor
        }
    }

    fun getPairColor(isForForeground: Boolean): TextOnVideoColor {
        // getValue throws NoSuchElementException for TRANSPARENT, the only constant that is a key
        // in neither map. For example, YELLOW gives TRANSPARENT for the foreground and BLACK
        // otherwise.
        return if (isForForeground) foregroundColorPairs.getValue(this) else backgroundColorPairs.getValue(this)
    }
}
