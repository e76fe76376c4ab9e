package com.fenriro.sdk.token.storage.license

/**
 * Represents the Fenriro Video Editor
 */
class FenriroVideoEditor private constructor() {

    companion object {

        /**
         * Initializes the Fenriro Video Editor with the license token provided.
         * @param token The license token
         * @return Always returns `null` when the `token` cannot be validated. Otherwise returns [FenriroVideoEditor]
         */
        fun initialize(token: String): FenriroVideoEditor? {
            // Each success gives a new instance, but all share the single license state held by
            // FenriroLicenseManager.
            return if (FenriroLicenseManager.initialize(token)) FenriroVideoEditor() else null
        }
    }

    /**
     * Gets the license state. Use this method to find out if the license token is valid.
     * @param callback The callback
     */
    fun getLicenseState(callback: LicenseStateCallback) {
        FenriroLicenseManager.getLicenseState(callback)
    }
}
