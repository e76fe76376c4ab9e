/*
 * Lists the device's system fonts as named typefaces. The list is read once, at construction, and
 * falls back to an empty list if the reflective read fails.
 */
package com.fenriro.sdk.veui.domain.textonvideo

import android.graphics.Typeface
import android.util.Log
import com.fenriro.sdk.veui.ui.TextOnVideoTypefaceProvider

internal class SystemTextOnVideoTypefaceProvider : TextOnVideoTypefaceProvider {
    // Reads the platform's private system font map via reflection
    override val textOnVideoTypefaceResources: List<TextOnVideoTypeface> =
        try {
            // Any Typeface instance serves as the receiver here; the font map is looked up on its
            // runtime class.
            val typefaceInstance = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
            val map = typefaceInstance.javaClass
                .getDeclaredField("sSystemFontMap")
                .apply { isAccessible = true }
                .get(typefaceInstance) as Map<*, *>
            // Entries whose key is not a String, or whose value is not a Typeface, are dropped
            // instead of failing the whole list.
            map.mapNotNull { (key, value) ->
                val name = key as? String
                val typeface = value as? Typeface
                if (name != null && typeface != null) {
                    TextOnVideoTypeface(name = name, typeface = typeface)
                } else {
                    null
                }
            }
        } catch (e: Exception) {
            // Any exception, such as a missing or inaccessible field, is logged and yields no
            // fonts rather than a crash.
            Log.e("TypefaceProvider", "Error while loading system fonts", e)
            emptyList()
        }
}
