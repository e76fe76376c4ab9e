/*
 * Parcels each media kind by its constant name and restores it through valueOf, so renaming a
 * constant breaks data that was already written.
 */
package com.fenriro.sdk.core.media

import android.os.Parcel
import android.os.Parcelable

enum class MediaType : Parcelable {
    Video,
    Image;

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
    }

    @Suppress("unused")
    companion object CREATOR : Parcelable.Creator<MediaType> {
        override fun createFromParcel(parcel: Parcel): MediaType {
            // A null string throws here, through the !! operator.
            return MediaType.valueOf(parcel.readString()!!)
        }

        override fun newArray(size: Int): Array<MediaType?> {
            return arrayOfNulls(size)
        }
    }
}
