/*
 * Carries the editor's start arguments between Android components as a Parcelable, writing and
 * reading each field by hand.
 */
package com.fenriro.sdk.veui.domain

import android.os.Parcel
import android.os.Parcelable
import com.fenriro.sdk.ve.domain.VideoRangeList

data class EditorArgs(
    val videoRanges: VideoRangeList,
    val saveDrafts: Boolean = true,
    val hasPipVideo: Boolean,
    /** The videos were handed to the flow by the host, not picked or recorded in it. */
    val hasPredefinedVideos: Boolean = false
) : Parcelable {
    override fun describeContents(): Int = 0

    /**
     * Fields must be written in the same order that createFromParcel passes them to the
     * constructor, and booleans go out as 1 or 0.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeParcelable(videoRanges, flags)
        parcel.writeInt(if (saveDrafts) 1 else 0)
        parcel.writeInt(if (hasPipVideo) 1 else 0)
        parcel.writeInt(if (hasPredefinedVideos) 1 else 0)
    }

    companion object CREATOR : Parcelable.Creator<EditorArgs> {
        /**
         * Each readInt turns any nonzero value into true. A null Parcelable throws at the !!
         * instead of producing args.
         */
        override fun createFromParcel(parcel: Parcel): EditorArgs = EditorArgs(
            parcel.readParcelable(EditorArgs::class.java.classLoader)!!,
            parcel.readInt() != 0,
            parcel.readInt() != 0,
            parcel.readInt() != 0,
        )

        override fun newArray(size: Int): Array<EditorArgs?> = arrayOfNulls(size)
    }
}
