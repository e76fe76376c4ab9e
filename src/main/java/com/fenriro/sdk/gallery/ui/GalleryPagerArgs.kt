/*
 * Parcelable options for the gallery pager: which media types are offered, the selection bounds
 * and the open mode. The defaults allow both types, between 1 and Int.MAX_VALUE items, and NORMAL
 * mode.
 */
package com.fenriro.sdk.gallery.ui

import android.os.Parcel
import android.os.Parcelable
import com.fenriro.sdk.core.domain.OpenGalleryMode

data class GalleryPagerArgs
constructor(
    val supportsVideo: Boolean = true,
    val supportsImage: Boolean = true,
    val maxItems: Int = Int.MAX_VALUE,
    val minItems: Int = 1,
    val mode: OpenGalleryMode = OpenGalleryMode.NORMAL
) : Parcelable {
    // No file descriptors are written, so no content flags are reported.
    override fun describeContents(): Int = 0

    // The fields are written as four ints followed by the mode name. createFromParcel reads them
    // back in this exact order.
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(if (supportsVideo) 1 else 0)
        dest.writeInt(if (supportsImage) 1 else 0)
        dest.writeInt(maxItems)
        dest.writeInt(minItems)
        dest.writeString(mode.name)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<GalleryPagerArgs> {
            // Named arguments keep each read matched to its field. The booleans come back true for
            // any nonzero int, and valueOf throws if the stored mode name is not in
            // OpenGalleryMode.
            override fun createFromParcel(source: Parcel) =
                GalleryPagerArgs(
                    supportsVideo = source.readInt() != 0,
                    supportsImage = source.readInt() != 0,
                    maxItems = source.readInt(),
                    minItems = source.readInt(),
                    mode = OpenGalleryMode.valueOf(source.readString()!!)
                )

            override fun newArray(size: Int): Array<out GalleryPagerArgs?> =
                arrayOfNulls(size)
        }
    }
}
