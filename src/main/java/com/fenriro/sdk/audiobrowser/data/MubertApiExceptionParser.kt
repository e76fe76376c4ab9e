/*
 * Maps an ApiException code to a TrackLoadingException. Codes 106 and 300 to 303 pick licence
 * errors, 400 to 415 a client error and 500 to 505 a server error. Anything else, such as 416 or
 * 506, gives Unknown.
 */
package com.fenriro.sdk.audiobrowser.data

import com.fenriro.sdk.audiobrowser.domain.ApiExceptionParser
import com.fenriro.sdk.audiobrowser.mubert.ApiException

class MubertApiExceptionParser : ApiExceptionParser {

    override fun parse(e: ApiException): TrackLoadingException = with(e.code) {
        when {
            this == 106 -> TrackLoadingException.ApiLicenseWrongKey()
            this == 301 -> TrackLoadingException.ApiLicenseExpired()
            this == 300 -> TrackLoadingException.ApiLicenseNotActive()
            this == 302 -> TrackLoadingException.ApiLicenseNoAccess()
            this == 303 -> TrackLoadingException.ApiLicenseWrongApi()

            this in 400..415 -> TrackLoadingException.ClientError()
            this in 500..505 -> TrackLoadingException.ServerError()
            else -> TrackLoadingException.Unknown()
        }
    }
}
