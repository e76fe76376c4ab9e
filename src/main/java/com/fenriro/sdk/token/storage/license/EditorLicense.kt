/*
 * Holds one license's settings as an immutable value: a client id, an optional validity window, a
 * face limit, the allowed post-processing effect ids, an optional cloud URL and one boolean flag
 * per feature.
 */
package com.fenriro.sdk.token.storage.license

import java.util.Date

data class EditorLicense(
    val clientId: String,
    val collectAnalytics: Boolean,
    val timeBombInfo: TimeBombInfo?,
    val supportsFaceAR: Boolean,
    val maxFaces: Int,
    val postProcessingEffects: Set<Long>,
    val arCloudUrl: String?,
    val supportsPip: Boolean,
    val isPlatformSupported: Boolean,
    val supportsFHD: Boolean,
    val supportsBgSeparation: Boolean,
    val supportsAudioBrowser: Boolean,
    val supportsVeSdk: Boolean,
    val supportsPlaybackApi: Boolean,
    val supportsExportApi: Boolean,
    val supportsClosedCaptions: Boolean,
    val supportsAutoCut: Boolean,
    val supportsMusicLibrary: Boolean
) {
    /**
     * Stores the begin and end dates as given, and nothing here checks their order.
     */
    data class TimeBombInfo(val begin: Date, val end: Date)
}
