/*
 * Builds named typefaces from an array resource whose items each point to a nested typed array
 * holding a font name at index 0 and a font resource at index 1. extract walks the outer array and
 * hands each item id to getTypefaceResourceOrNull, which resolves the font with
 * ResourcesCompat.getFont. Entries without a name or font are skipped. A missing outer array
 * yields an empty list.
 */
package com.fenriro.sdk.veui.data

import android.content.Context
import android.content.res.Resources
import android.graphics.Typeface
import android.util.Log
import androidx.core.content.res.ResourcesCompat
import com.fenriro.sdk.veui.domain.textonvideo.TextOnVideoTypeface

internal object TypefaceExtractor {

    private const val TAG = "TypefaceExtractor"

    fun extract(context: Context, resourcesId: Int): List<TextOnVideoTypeface> =
        try {
            context.resources.obtainTypedArray(resourcesId).run {
                val typefaceList = mutableListOf<TextOnVideoTypeface>()
                for (item in 0 until length()) {
                    // An item that is not a resource reference gives 0. Any NotFoundException
                    // raised while resolving an item is caught inside getTypefaceResourceOrNull,
                    // so one bad item does not end the loop.
                    val typefaceResId = getResourceId(item, 0)
                    getTypefaceResourceOrNull(context, typefaceResId)?.let {
                        typefaceList.add(it)
                    }
                }
                // recycle releases the TypedArray, so it must come after the last getResourceId
                // read. The list is the result of the run block.
                recycle()
                typefaceList
            }
        } catch (exception: Resources.NotFoundException) {
            Log.w(TAG, "font resources array id not found")
            emptyList()
        }

    private fun getTypefaceResourceOrNull(context: Context, typefaceResId: Int): TextOnVideoTypeface? {
        return try {
            context.resources.obtainTypedArray(typefaceResId).run {
                try {
                    var result: TextOnVideoTypeface? = null
                    val typefaceName = getString(0)
                    if (typefaceName != null) {
                        // Only an entry with both a non-null name and a non-null font becomes a
                        // TextOnVideoTypeface. Any NotFoundException from these lookups is caught
                        // below and turns the entry into null.
                        val tf = ResourcesCompat.getFont(context, getResourceId(1, 0))
                        if (tf != null) {
                            result = TextOnVideoTypeface(typefaceName, tf)
                        }
                    }
                    result
                } finally {
                    // The finally block recycles the nested array even when a lookup throws,
                    // before the outer catch logs and returns null.
                    recycle()
                }
            }
        } catch (exception: Resources.NotFoundException) {
            Log.w(TAG, "Font name or typeface resource id not found")
            null
        }
    }

}
