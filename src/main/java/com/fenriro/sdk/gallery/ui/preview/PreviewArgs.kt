/*
 * Carries a media preview's arguments through a Parcel: a request key, selection and video flags,
 * the media uri and size, and a thumbPos rectangle. writeToParcel and Creator.createFromParcel
 * must handle the fields in the same order, because a Parcel is read back in the order it was
 * written.
 */
package com.fenriro.sdk.gallery.ui.preview

import android.graphics.Rect
import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import android.util.Size

data class PreviewArgs(
    val requestKey: String,
    val isSelected: Boolean,
    val uri: Uri,
    val mediaSize: Size,
    val isVideo: Boolean,
    val thumbPos: Rect
) : Parcelable {

    /**
     * Returns 0 because none of the fields holds a file descriptor.
     */
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) = with(parcel) {
        writeString(requestKey)
        // Booleans are written as 1 or 0; reading treats any nonzero int as true.
        writeInt(if (isSelected) 1 else 0)
        writeParcelable(uri, flags)
        writeSize(mediaSize)
        writeInt(if (isVideo) 1 else 0)
        writeParcelable(thumbPos, flags)
    }

    class Creator : Parcelable.Creator<PreviewArgs> {
        override fun createFromParcel(source: Parcel): PreviewArgs {
            // The !! assertions throw a NullPointerException if the key string or either
            // parcelable reads back as null.
            return PreviewArgs(
                requestKey = source.readString()!!,
                isSelected = source.readInt() != 0,
                uri = source.readParcelable(PreviewArgs::class.java.classLoader)!!,
                mediaSize = source.readSize(),
                isVideo = source.readInt() != 0,
                thumbPos = source.readParcelable(PreviewArgs::class.java.classLoader)!!
            )
        }

        override fun newArray(size: Int): Array<PreviewArgs?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<PreviewArgs> = Creator()
    }
}
