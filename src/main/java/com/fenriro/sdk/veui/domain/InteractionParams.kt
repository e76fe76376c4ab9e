package com.fenriro.sdk.veui.domain

import com.fenriro.sdk.veui.ui.interaction.InteractionOnVideoAppearanceParams

/**
 * What an interaction placed on the video asks: a poll, a question, an interest or a quiz.
 */
sealed class InteractionParams {
    data class Poll(
        val question: String,
        val positiveAnswer: String,
        val negativeAnswer: String
    ) : InteractionParams()

    data class Question(
        val question: String,
        val appearanceParams: InteractionOnVideoAppearanceParams?
    ) : InteractionParams()

    data class Interest(
        val interestData: InterestData
    ) : InteractionParams()

    /** A question, its answers and the index of the right one (-1 while none is marked). */
    data class Quiz(
        val question: String,
        val answers: List<String>,
        val correctAnswerIndex: Int
    ) : InteractionParams()
}

/**
 * Who looks at an interaction: its author edits it, a watcher answers it.
 */
enum class InteractionRole {
    AUTHOR,
    WATCHER
}

/**
 * One interest, as its text.
 */
data class InterestData(
    val interest: String
)
