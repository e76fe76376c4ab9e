/*
 * Stand-in for the native licence library's status (see LicenseManager): a licence is valid or
 * expired.
 */
package com.fenriro.sdk.x_license_utils;

public enum LicenseStatus {
    VALID,
    EXPIRED
}
