package com.fenriro.sdk.veui.ui.interaction

/**
 * Receives the text typed into the interest view, to look up matching interests.
 */
fun interface InterestQueryListener {
    fun sendQuery(query: String?)
}
