/*
 * Top-level helpers for Context, View and Activity: permission lists chosen by SDK level,
 * permission checks, resource and theme-attribute lookups, a Snackbar, and a Toast placed at the
 * top. The only shared state is a weak reference to the last top toast, which showTopToast cancels
 * before it shows a new one. The outer-style lookups need a theme attribute that points to a
 * style.
 */
package com.fenriro.sdk.core.ui.ext

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.os.Build
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.Toast
import androidx.annotation.AttrRes
import androidx.annotation.ColorRes
import androidx.annotation.DimenRes
import androidx.annotation.DrawableRes
import androidx.annotation.FontRes
import androidx.annotation.StringRes
import androidx.annotation.StyleRes
import androidx.appcompat.view.ContextThemeWrapper
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import com.fenriro.sdk.core.ui.R
import com.google.android.material.snackbar.Snackbar
import java.lang.ref.WeakReference

/**
 * Built once when the file's class loads. API 33+ gets the two media permissions and older levels
 * get READ_EXTERNAL_STORAGE; API 29+ also gets ACCESS_MEDIA_LOCATION, so API 30 receives both
 * READ_EXTERNAL_STORAGE and ACCESS_MEDIA_LOCATION, and API 28 receives only the first.
 */
val permissionsForStorage: Array<String> = buildList {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        add(Manifest.permission.READ_MEDIA_IMAGES)
        add(Manifest.permission.READ_MEDIA_VIDEO)
    } else {
        add(Manifest.permission.READ_EXTERNAL_STORAGE)
    }
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
        add(Manifest.permission.ACCESS_MEDIA_LOCATION)
    }
}.toTypedArray()

val permissionsForCamera: Array<String> = arrayOf(
    Manifest.permission.CAMERA,
    Manifest.permission.RECORD_AUDIO
)

/**
 * The JvmName avoids a clash with the getPermissionsForStorage getter that the property already
 * generates; each call returns the same array instance.
 */
@JvmName("permissionsForStorageArray")
fun getPermissionsForStorage(): Array<String> = permissionsForStorage

@JvmName("permissionsForCameraArray")
fun getPermissionsForCamera(): Array<String> = permissionsForCamera

val Context.layoutInflater: LayoutInflater
    get() = LayoutInflater.from(this)

/**
 * Renamed to avoid the same JVM signature clash with the layoutInflater property getter.
 */
@JvmName("layoutInflaterOf")
fun Context.getLayoutInflater(): LayoutInflater = layoutInflater

/**
 * Rounds to whole pixels, unlike dimen, which returns the raw float.
 */
fun Context.dimenPx(@DimenRes res: Int): Int = resources.getDimensionPixelSize(res)

fun Context.color(@ColorRes res: Int) = ContextCompat.getColor(this, res)

/**
 * A missing font is logged and turned into null instead of being thrown.
 */
fun Context.fontOrNull(@FontRes font: Int): Typeface? {
    return try {
        ResourcesCompat.getFont(this, font)
    } catch (e: Resources.NotFoundException) {
        Log.w("Context", "Cannot get font resource", e)
        null
    }
}

fun View.showSnackbar(text: CharSequence, duration: Int = Snackbar.LENGTH_SHORT) {
    Snackbar.make(this, text, duration).show()
}

fun View.showSnackbar(@StringRes resId: Int, duration: Int = Snackbar.LENGTH_SHORT) {
    Snackbar.make(this, resId, duration).show()
}

/**
 * Weak, so it does not keep a shown toast alive; shared across all contexts in the process.
 */
private var currentTopToast: WeakReference<Toast>? = null

fun Context.showTopToast(@StringRes textResId: Int, topOffsetPx: Int = 0) =
    showTopToast(getString(textResId), topOffsetPx)

fun Context.showTopToast(text: String, topOffsetPx: Int = 0) {
    val toast = makeTopToast(text, topOffsetPx)
    // Cancelling the previous top toast stops toasts from queueing one after another.
    currentTopToast?.get()?.cancel()
    currentTopToast = WeakReference(toast)
    toast.show()
}

private fun Context.makeTopToast(text: String, topOffsetPx: Int = 0): Toast {
    // The offset adds to the resource margin: a 16 px margin with topOffsetPx 8 places the toast
    // 24 px from the top.
    val topMarginPx = resources.getDimensionPixelSize(R.dimen.top_toast_margin) + topOffsetPx
    val toast = Toast.makeText(this, text, Toast.LENGTH_SHORT)
    toast.setGravity(Gravity.TOP, 0, topMarginPx)
    return toast
}

fun Context.permissionsGranted(permissions: Array<String>): Boolean {
    // Every permission is checked, with no early exit; an empty array yields true.
    val permissionStatuses = permissions.map {
        ContextCompat.checkSelfPermission(
            this,
            it
        ) == PackageManager.PERMISSION_GRANTED
    }
    return !permissionStatuses.contains(false)
}

fun Activity.shouldShowRequestPermissionsRationale(permissions: Array<String>): Boolean {
    // True if any permission needs a rationale; an empty array yields false.
    return permissions.map { shouldShowRequestPermissionRationale(it) }.contains(true)
}

fun Context.permissionGranted(permission: String): Boolean {
    return ContextCompat.checkSelfPermission(
        this,
        permission
    ) == PackageManager.PERMISSION_GRANTED
}

fun Context.getDrawableResourceByName(name: String): Int? {
    return try {
        val id = resources.getIdentifier(name, "drawable", packageName)
        // getIdentifier returns 0 for an unknown name, which becomes null here.
        if (id != 0) {
            id
        } else {
            null
        }
    } catch (e: Resources.NotFoundException) {
        Log.w("Context", "Cannot get drawable resource id by name = $name")
        null
    }
}

fun Context.getResIdFromAttr(@AttrRes attr: Int): Int {
    val typedValue = TypedValue()
    // The Boolean result is ignored, so an unresolved attribute, or one that holds a plain value
    // and not a reference, leaves resourceId at 0.
    theme.resolveAttribute(
        /* resid = */attr,
        /* outValue = */typedValue,
        /* resolveRefs = */true
    )
    return typedValue.resourceId
}

fun Context.getIntFromAttr(@AttrRes attribute: Int, defValue: Int): Int {
    val value = obtainStyledAttributes(intArrayOf(attribute))
    val result = value.getInt(0, defValue)
    value.recycle()
    return result
}

fun Context.getFloatFromAttr(@AttrRes attribute: Int, defValue: Float): Float {
    val value = obtainStyledAttributes(intArrayOf(attribute))
    val result = value.getFloat(0, defValue)
    value.recycle()
    return result
}

fun Context.getDimensionFromStyle(@StyleRes style: Int, attr: Int, defValue: Int): Int {
    val tv = TypedValue()
    ContextThemeWrapper(this, style)
        .theme
        .resolveAttribute(attr, tv, true)
    // Read from the style resource itself, not from the theme, and converted to whole pixels,
    // falling back to defValue.
    val result = obtainStyledAttributes(style, intArrayOf(attr))
    val dim = result.getDimensionPixelSize(0, defValue)
    result.recycle()
    return dim
}

fun Context.getDimensionFromOuterStyle(@AttrRes styleResAttr: Int, attr: Int, defValue: Int): Int {
    val styleRes = getResIdFromAttr(styleResAttr)
    return getDimensionFromStyle(styleRes, attr, defValue)
}

fun Context.getIntFromOuterStyle(
    @AttrRes styleResAttr: Int,
    @AttrRes attr: Int,
    defValue: Int
): Int {
    val styleRes = getResIdFromAttr(styleResAttr)
    // The style is applied over this context's theme, so an attribute the style lacks can still
    // resolve from the base theme.
    val wrapperContext = ContextThemeWrapper(this, styleRes)
    return wrapperContext.getIntFromAttr(attr, defValue)
}

fun Context.dimen(res: Int): Float {
    return resources.getDimension(res)
}

fun Context.drawable(@DrawableRes resId: Int): Drawable? {
    return ContextCompat.getDrawable(this, resId)
}
