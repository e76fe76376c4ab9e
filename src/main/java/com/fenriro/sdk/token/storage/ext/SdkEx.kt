/*
 * Builds the fixed OS and SDK version map that is sent as JSON with the initialization event.
 */
package com.fenriro.sdk.token.storage.ext

import android.os.Build

private const val KEY_SDK_VERSION = "sdk_version"
private const val KEY_OS_VERSION = "os_version"

fun buildVideoEditorSdkInfo(): Map<String, String> = mapOf(
    KEY_OS_VERSION to Build.VERSION.RELEASE,
    KEY_SDK_VERSION to "1.27.0",
)
