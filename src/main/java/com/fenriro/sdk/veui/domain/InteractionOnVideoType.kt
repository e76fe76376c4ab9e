package com.fenriro.sdk.veui.domain

/**
 * The kinds of interaction that can be placed on the video.
 */
enum class InteractionOnVideoType {
    POLL,
    INTEREST,
    QUIZ,
    QUESTION
}
