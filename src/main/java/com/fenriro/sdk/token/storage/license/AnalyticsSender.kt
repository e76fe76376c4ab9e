package com.fenriro.sdk.token.storage.license

/**
 * FenriroLicenseManager forwards events only when the license enables analytics.
 */
interface AnalyticsSender {
    /**
     * Sends an analytics event.
     *
     * @param key The event identifier
     * @param value string to send with the event
     */
    fun send(key: String, value: String)
}
