/*
 * Provides Context shortcuts for system services, a scoped-storage check, a theme boolean lookup
 * and opening this app's settings page; each member stands alone with no shared state.
 */
package com.fenriro.sdk.veui.ext

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.TypedValue
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager

import androidx.annotation.AttrRes
import androidx.core.content.ContextCompat

internal val Context.inputMethodManager: InputMethodManager
    get() = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

internal val Context.windowManager: WindowManager
    get() = getSystemService(Context.WINDOW_SERVICE) as WindowManager

/**
 * True only on Android Q or later with a non-null context that has been granted
 * ACCESS_MEDIA_LOCATION; a null receiver yields false.
 */
internal val Context?.supportsScopedStorage: Boolean
    get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
            && (this != null && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_MEDIA_LOCATION) == PackageManager.PERMISSION_GRANTED)

internal fun Context.getBooleanFromAttr(@AttrRes idRes: Int): Boolean {
    val value = TypedValue()
    theme.resolveAttribute(idRes, value, true)
    // Any nonzero resolved data counts as true.
    return value.data != 0
}

internal fun Activity.startApplicationSettings() {
    Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
        // The "package:" URI built from this app's package name opens its own details screen.
        data = Uri.fromParts("package", packageName, null)
        startActivity(this)
    }
}
