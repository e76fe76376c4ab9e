/*
 * Carries the audio browser's launch options through a Bundle as a Parcelable stored under
 * BUNDLE_KEY. writeToParcel writes the four fields in a fixed order, and CREATOR's
 * createFromParcel must read them back in that same order, or the values shift into the wrong
 * fields.
 */
package com.fenriro.sdk.audiobrowser.ui

import android.os.Parcel
import android.os.Parcelable

import com.fenriro.sdk.core.data.TrackData
import com.fenriro.sdk.core.data.TrackType

data class AudioBrowserArgs(
    val observeActiveAudioTrack: Boolean = false,
    val lastTrack: TrackData? = null,
    val trackType: TrackType = TrackType.ALL,
    val minTrackDurationMs: Long
) : Parcelable {

    override fun describeContents(): Int = 0

    /**
     * The boolean is written as the int 1 or 0, and trackType as its enum name.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(if (observeActiveAudioTrack) 1 else 0)
        out.writeParcelable(lastTrack, flags)
        out.writeString(trackType.name)
        out.writeLong(minTrackDurationMs)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<AudioBrowserArgs> =
            object : Parcelable.Creator<AudioBrowserArgs> {
                // valueOf throws if the stored name is not a TrackType constant. A null lastTrack
                // written out is read back as null, using this class's loader.
                override fun createFromParcel(parcel: Parcel): AudioBrowserArgs {
                    return AudioBrowserArgs(
                        observeActiveAudioTrack = parcel.readInt() != 0,
                        lastTrack = parcel.readParcelable(AudioBrowserArgs::class.java.classLoader),
                        trackType = TrackType.valueOf(parcel.readString()!!),
                        minTrackDurationMs = parcel.readLong()
                    )
                }

                override fun newArray(size: Int): Array<AudioBrowserArgs?> = arrayOfNulls(size)
            }

        const val BUNDLE_KEY = "EXTRA_AUDIO_BROWSER_ARGS"
    }
}
