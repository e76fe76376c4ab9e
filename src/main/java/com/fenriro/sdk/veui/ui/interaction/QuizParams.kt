package com.fenriro.sdk.veui.ui.interaction

/**
 * One answer row of a quiz. The adapter edits it in place: [text] as typed, [isPlaceholder] while
 * the row is empty, [isSelected] for the answer marked right. Rows are told apart by identity.
 */
class QuizParams(
    var text: String = "",
    var isPlaceholder: Boolean = true,
    var isSelected: Boolean = false
)
