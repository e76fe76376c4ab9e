/*
 * Describes an audio track with its duration, origin and optional trim window, and passes it
 * between components as a Parcelable. writeToParcel and createFromParcel handle fields in one
 * fixed order. The factories add a fresh random UUID and a REMOTE or LOCAL source.
 */
package com.fenriro.sdk.audiobrowser.domain

import android.annotation.SuppressLint
import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import java.util.UUID

@SuppressLint("ParcelClassLoader")
data class DurationTrackData(
    val id: UUID,
    val title: String,
    val uri: Uri,
    val durationMs: Long,
    val source: TrackSource,

    val artist: String? = null,

    /**
     * Track trim start time in milliseconds
     */
    val fromMs: Long = 0L,

    /**
     * Track trim end time in milliseconds
     */
    val toMs: Long = 0L,
) : Parcelable {

    override fun describeContents(): Int = 0

    /**
     * The field order here must match createFromParcel exactly. source is written by enum name, so
     * reading fails if that name no longer matches a TrackSource constant.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeSerializable(id)
        out.writeString(title)
        out.writeParcelable(uri, flags)
        out.writeLong(durationMs)
        out.writeString(source.name)
        out.writeString(artist)
        out.writeLong(fromMs)
        out.writeLong(toMs)
    }

    class Creator : Parcelable.Creator<DurationTrackData> {
        /**
         * The !! on title and source throw rather than build an instance from a null string.
         * valueOf throws IllegalArgumentException on an unknown name.
         */
        override fun createFromParcel(parcel: Parcel): DurationTrackData = DurationTrackData(
            id = parcel.readSerializable() as UUID,
            title = parcel.readString()!!,
            uri = parcel.readParcelable(DurationTrackData::class.java.classLoader)!!,
            durationMs = parcel.readLong(),
            source = TrackSource.valueOf(parcel.readString()!!),
            artist = parcel.readString(),
            fromMs = parcel.readLong(),
            toMs = parcel.readLong()
        )

        override fun newArray(size: Int): Array<out DurationTrackData?> = arrayOfNulls(size)
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<DurationTrackData> = Creator()

        /**
         * The trim bounds keep their 0 defaults.
         */
        fun createRemote(title: String, uri: Uri, durationMs: Long, artist: String? = null) = DurationTrackData(
            UUID.randomUUID(),
            title,
            uri,
            durationMs,
            TrackSource.REMOTE,
            artist
        )

        fun createLocal(title: String, uri: Uri, duration: Long, authorName: String? = null) =
            DurationTrackData(
                UUID.randomUUID(),
                title,
                uri,
                duration,
                TrackSource.LOCAL,
                authorName,
            )
    }
}
