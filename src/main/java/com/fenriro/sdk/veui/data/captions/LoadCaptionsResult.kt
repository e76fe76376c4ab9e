/*
 * Outcomes of loading captions: a parsed response, not found, no content, or a thrown error.
 */
package com.fenriro.sdk.veui.data.captions

sealed class LoadCaptionsResult {

    data class Success(val response: CaptionsApiResponse) : LoadCaptionsResult()
    object NotFound : LoadCaptionsResult()
    object NoContent : LoadCaptionsResult()
    data class Failure(val error: Throwable) : LoadCaptionsResult()
}
