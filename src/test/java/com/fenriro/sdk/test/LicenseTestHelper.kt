package com.fenriro.sdk.test

import com.fenriro.sdk.token.storage.license.FenriroLicenseManager
import com.fenriro.sdk.token.storage.license.LicenseJsonParser
import com.fenriro.sdk.x_license_utils.LicenseStatus

/**
 * Begins a test behind the licence check: sets FenriroLicenseManager's private state, by
 * reflection, to a licence parsed from the test's own token JSON. Main code has no such way in.
 */
object LicenseTestHelper {

    const val FULL_LICENSE_JSON = """{"client_id": "test", "veSdk": "*", "features": [], "max_faces": 2}"""

    fun grant(tokenJson: String = FULL_LICENSE_JSON) {
        setField("editorLicense", LicenseJsonParser.parse(tokenJson))
        setField("sessionLicenseState", LicenseStatus.VALID)
    }

    fun reset() {
        setField("editorLicense", null)
        setField("sessionLicenseState", null)
    }

    private fun setField(name: String, value: Any?) {
        FenriroLicenseManager::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, value)
    }
}
