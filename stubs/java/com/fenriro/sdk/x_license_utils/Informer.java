/*
 * Stand-in for the native licence library's event sender (see LicenseManager): there is no
 * licence server, so events go nowhere.
 */
package com.fenriro.sdk.x_license_utils;

public final class Informer {
    private Informer() {
    }

    public static void sendEvent(LicenseManager manager, String key, String value) {
    }
}
