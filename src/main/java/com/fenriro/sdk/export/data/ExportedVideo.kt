package com.fenriro.sdk.export.data

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable

/**
 * Represents the structure of exported result video file produced by Fenriro SDK.
 *
 * @param sourceUri exported video file
 * @param width source video width in pixels
 * @param height source video height in pixels
 * @param soundTrackUri sound track of the exported video
 * @param interactivePreviewUri interactive preview of the exported video
 * @param durationMs video duration in milliseconds
 */
data class ExportedVideo(
    var sourceUri: Uri,
    val width: Int,
    val height: Int,
    val soundTrackUri: Uri,
    val interactivePreviewUri: Uri,
    val durationMs: Long
) : Parcelable {

    /**
     * Zero means no file descriptors are written.
     */
    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Fields are written in constructor order; any change here must be repeated in
        // createFromParcel.
        parcel.writeParcelable(sourceUri, flags)
        parcel.writeInt(width)
        parcel.writeInt(height)
        parcel.writeParcelable(soundTrackUri, flags)
        parcel.writeParcelable(interactivePreviewUri, flags)
        parcel.writeLong(durationMs)
    }

    /**
     * The companion is named CREATOR because Android looks up that static field by name to
     * unparcel this class.
     */
    companion object CREATOR : Parcelable.Creator<ExportedVideo> {

        override fun createFromParcel(parcel: Parcel): ExportedVideo {
            // Read order must mirror writeToParcel exactly. A null Uri in the parcel makes the !!
            // throw a NullPointerException instead of building a partial object.
            val sourceUri = parcel.readParcelable<Uri>(ExportedVideo::class.java.classLoader)!!
            val width = parcel.readInt()
            val height = parcel.readInt()
            val soundTrackUri = parcel.readParcelable<Uri>(ExportedVideo::class.java.classLoader)!!
            val interactivePreviewUri =
                parcel.readParcelable<Uri>(ExportedVideo::class.java.classLoader)!!
            val durationMs = parcel.readLong()
            return ExportedVideo(
                sourceUri,
                width,
                height,
                soundTrackUri,
                interactivePreviewUri,
                durationMs
            )
        }

        override fun newArray(size: Int): Array<ExportedVideo?> = arrayOfNulls(size)
    }
}
