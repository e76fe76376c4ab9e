/*
 * Extension helpers that resolve a drawable resource id from its name and turn a resource id into
 * an android.resource URI.
 */
package com.fenriro.sdk.arcloud.ext

import android.content.ContentResolver
import android.content.Context
import android.content.res.Resources
import android.net.Uri
import android.util.Log
import androidx.annotation.DrawableRes

/**
 * Returns drawable resource id by name
 */
fun Context.getDrawableResourceByName(name: String): Int? {
    // getIdentifier yields 0 for an unknown name; takeIf maps that to null, so callers get null
    // both then and when the exception is caught.
    return try {
        resources.getIdentifier(name, "drawable", packageName)
            .takeIf { it != 0 }
    } catch (e: Resources.NotFoundException) {
        Log.w("Context", "Cannot get drawable resource id by name = $name")
        null
    }
}

/**
 * Returns Uri to resource by id
 */
fun Context.getUriToResource(@DrawableRes resId: Int): Uri {
    return Uri.parse(
        ContentResolver.SCHEME_ANDROID_RESOURCE +
                "://" + resources.getResourcePackageName(resId)
                + '/' + resources.getResourceTypeName(resId)
                + '/' + resources.getResourceEntryName(resId)
    )
}
