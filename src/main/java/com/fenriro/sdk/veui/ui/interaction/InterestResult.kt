/*
 * Holds the outcome of loading interests: either the loaded list or the exception that stopped it.
 */
package com.fenriro.sdk.veui.ui.interaction

import com.fenriro.sdk.veui.domain.InterestData

sealed class InterestResult {
    data class Success(
        val interests: List<InterestData>
    ) : InterestResult()
    data class Failure(val exception: Exception) : InterestResult()
}
