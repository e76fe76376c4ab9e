/*
 * Flattens the gallery mode, the multi-choice flag and the media type into a Parcel and rebuilds
 * them from it. The enums travel by name and the flag travels as an int.
 */
package com.fenriro.sdk.gallery.ui

import android.os.Parcel
import android.os.Parcelable
import com.fenriro.sdk.core.domain.OpenGalleryMode

internal data class GalleryArgs
constructor (
    val mode: OpenGalleryMode,
    val supportsMultiChoice: Boolean = true,
    val galleryMediaType: GalleryMediaType = GalleryMediaType.EMPTY
) : Parcelable {

    override fun describeContents(): Int = 0

    // Write order is mode name, then the flag as 1 or 0, then the media type name.
    // createFromParcel reads in this same order, so both sides must change together.
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(mode.name)
        dest.writeInt(if (supportsMultiChoice) 1 else 0)
        dest.writeString(galleryMediaType.name)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<GalleryArgs> = object : Parcelable.Creator<GalleryArgs> {
            // Any nonzero int reads as true. A null string fails on the !! and an unknown name
            // makes valueOf throw.
            override fun createFromParcel(source: Parcel): GalleryArgs =
                GalleryArgs(
                    OpenGalleryMode.valueOf(source.readString()!!),
                    source.readInt() != 0,
                    GalleryMediaType.valueOf(source.readString()!!)
                )

            override fun newArray(size: Int): Array<GalleryArgs?> = arrayOfNulls(size)
        }
    }
}
