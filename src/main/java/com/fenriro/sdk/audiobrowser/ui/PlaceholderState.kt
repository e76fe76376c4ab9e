/*
 * Load-more placeholder states; only Loading and LoadMore show an item.
 */
package com.fenriro.sdk.audiobrowser.ui

sealed class PlaceholderState {

    object Idle : PlaceholderState()

    object Loading : PlaceholderState()

    object LoadMore : PlaceholderState()
}
