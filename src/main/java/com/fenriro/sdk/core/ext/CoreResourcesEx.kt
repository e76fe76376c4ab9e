package com.fenriro.sdk.core.ext

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import androidx.annotation.AnyRes
import androidx.annotation.AttrRes

private const val DEFAULT_COLUMNS_NUMBER = 3

/** An android.resource uri that names [resId] by package, type and entry name. */
fun Context.buildResourceUri(@AnyRes resId: Int): Uri = Uri.Builder()
    .scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
    .authority(resources.getResourcePackageName(resId))
    .appendPath(resources.getResourceTypeName(resId))
    .appendPath(resources.getResourceEntryName(resId))
    .build()

/** The number of grid columns that the theme sets in [attr], 3 when it sets none. */
fun Context.getColumnsNumber(@AttrRes attr: Int): Int {
    val values = obtainStyledAttributes(intArrayOf(attr))
    val columns = values.getInt(0, DEFAULT_COLUMNS_NUMBER)
    values.recycle()
    return columns
}

/** The id of the resource [name] of [type] ("string", "drawable", ...), or null when none. */
fun Context.getResourceByName(name: String, type: String): Int? =
    resources.getIdentifier(name, type, packageName).takeIf { it != 0 }
