/*
 * Models a cover's loading state: Success holds the resulting Uri, while Progress, Stopped and
 * Failed carry no data.
 */
package com.fenriro.sdk.veui.domain

import android.net.Uri

sealed class CoverDataState {
    data class Success(val uri: Uri) : CoverDataState()
    object Progress : CoverDataState()
    object Stopped : CoverDataState()
    object Failed : CoverDataState()
}
