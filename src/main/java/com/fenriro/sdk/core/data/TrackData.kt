/*
 * Immutable audio track description, a local Uri plus an optional millisecond range, that can
 * travel through Android Parcels. writeToParcel and CREATOR must keep the same field order,
 * because Parcel values are read back by position.
 */
package com.fenriro.sdk.core.data

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable

import java.util.UUID

data class TrackData(
    val id: UUID,
    val title: String,
    val localUri: Uri,
    val artist: String? = null,
    val fromMs: Long = 0L,
    val toMs: Long = 0L
) : Parcelable {

    /**
     * Example: fromMs 1000 and toMs 4000 give 3000.
     */
    fun durationMs(): Long = toMs - fromMs

    /**
     * A toMs of 0, the default, counts as having no right border.
     */
    fun hasRightBorder(): Boolean {
        return toMs != 0L
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeSerializable(id)
        parcel.writeString(title)
        parcel.writeParcelable(localUri, flags)
        parcel.writeString(artist)
        parcel.writeLong(fromMs)
        parcel.writeLong(toMs)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<TrackData> {
        /**
         * Title and localUri reads are asserted non-null to fit the non-nullable fields, so a null
         * there throws NullPointerException.
         */
        override fun createFromParcel(parcel: Parcel): TrackData {
            return TrackData(
                parcel.readSerializable() as UUID,
                parcel.readString()!!,
                parcel.readParcelable(TrackData::class.java.classLoader)!!,
                parcel.readString(),
                parcel.readLong(),
                parcel.readLong()
            )
        }

        override fun newArray(size: Int): Array<TrackData?> {
            return arrayOfNulls(size)
        }
    }
}
