/*
 * Each compares Build.MANUFACTURER with a fixed name, ignoring case.
 */
package com.fenriro.android.sdk.camera

import android.os.Build

fun isXiaomi(): Boolean = Build.MANUFACTURER.equals("Xiaomi", ignoreCase = true)

fun isSamsung(): Boolean = Build.MANUFACTURER.equals("samsung", ignoreCase = true)
