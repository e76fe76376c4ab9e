/*
 * Static license flags for Java callers; each getter reads FenriroLicenseManager.license again on
 * every access, so the values follow the current license instead of a cached copy.
 */
package com.fenriro.sdk.ve.ext

import com.fenriro.sdk.token.storage.license.FenriroLicenseManager

object VideoEditorLicenceUtils {

    @JvmStatic
    val supportsVeSdk: Boolean
        get() = FenriroLicenseManager.license.supportsVeSdk

    @JvmStatic
    val supportsPlaybackApi: Boolean
        get() = FenriroLicenseManager.license.supportsPlaybackApi

    @JvmStatic
    val supportsExportApi: Boolean
        get() = FenriroLicenseManager.license.supportsExportApi
}
