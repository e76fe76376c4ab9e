/*
 * Stand-in for the native licence library (com.fenriro.sdk.x_license_utils), which can't be had.
 * It always refuses: no token creates a licence manager, so FenriroVideoEditor.initialize gives
 * null and nothing behind the licence check opens.
 */
package com.fenriro.sdk.x_license_utils;

public final class LicenseManager {
    private LicenseManager() {
    }

    /** Always refuses the token. */
    public static LicenseManager create(String token) {
        throw new IllegalArgumentException("License token refused");
    }

    /** The token's licence JSON; never reached, as no manager is created. */
    public String getJson() {
        throw new IllegalStateException("No license");
    }

    public LicenseStatus isExpired() {
        return LicenseStatus.EXPIRED;
    }
}
