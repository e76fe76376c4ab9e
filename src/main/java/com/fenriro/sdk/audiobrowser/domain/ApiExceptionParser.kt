/*
 * Turns a server error code and text into a UI-facing failure.
 */
package com.fenriro.sdk.audiobrowser.domain

import com.fenriro.sdk.audiobrowser.data.TrackLoadingException
import com.fenriro.sdk.audiobrowser.mubert.ApiException

interface ApiExceptionParser {
    fun parse(e: ApiException): TrackLoadingException
}
