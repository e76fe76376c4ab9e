package com.fenriro.sdk.token.storage.license

/**
 * A callback interface for receiving the current state of licenses.
 */
fun interface LicenseStateCallback {
    /**
     * @param isValid True if the current licenses are valid.
     */
    fun onLicenseState(isValid: Boolean)
}
