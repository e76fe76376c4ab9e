/*
 * Supplies a fixed, ordered list of four looks for an interaction on video: two gradient
 * backgrounds and two solid ones, each paired with a hint colour, a text colour and an answer
 * background colour. The interaction editor's appearance pager shows one page per look, and the
 * selected page index picks the look, so the order here is the order the user swipes through.
 */
package com.fenriro.sdk.veui.ui

import com.fenriro.sdk.veui.R
import com.fenriro.sdk.veui.ui.interaction.Background
import com.fenriro.sdk.veui.ui.interaction.InteractionOnVideoAppearanceParams

/**
 * The looks that an interaction on video cycles through as the user swipes in its editor:
 * backgrounds with the text, hint and answer colours that stay readable on them.
 */
class InteractionOnVideoAppearanceParamsProvider {

    /**
     * A new list is built on each call. The first entry is the look a new question gets before any
     * swipe. An edited question's look is looked up in this list with indexOf, so by equals; when
     * it does not match, the pager starts on the first page.
     */
    fun provideAppearanceParams(): List<InteractionOnVideoAppearanceParams> = listOf(
        InteractionOnVideoAppearanceParams(
            bgType = Background.Gradient(R.color.interaction_bg_purple_start, R.color.interaction_bg_purple_end),
            hintTextColor = R.color.interaction_hint_light,
            textColor = R.color.white,
            answerBgColor = R.color.interaction_answer_bg_light
        ),
        InteractionOnVideoAppearanceParams(
            bgType = Background.Gradient(R.color.interaction_bg_orange_start, R.color.interaction_bg_orange_end),
            hintTextColor = R.color.interaction_hint_light,
            textColor = R.color.white,
            answerBgColor = R.color.interaction_answer_bg_light
        ),
        InteractionOnVideoAppearanceParams(
            bgType = Background.Solid(R.color.white),
            hintTextColor = R.color.interaction_hint_dark,
            textColor = R.color.black,
            answerBgColor = R.color.interaction_answer_bg_dark
        ),
        InteractionOnVideoAppearanceParams(
            bgType = Background.Solid(R.color.black),
            hintTextColor = R.color.interaction_hint_light,
            textColor = R.color.white,
            answerBgColor = R.color.interaction_answer_bg_light
        )
    )
}
