/*
 * Carries a PiP video Uri and a flag saying whether to open PiP settings, with hand-written
 * Parcelable support.
 */
package com.fenriro.sdk.cameraui.data

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable

data class PipConfig(
    val video: Uri,
    val openPipSettings: Boolean = false
) : Parcelable {
    override fun describeContents(): Int = 0

    /**
     * The write order must match the read order in createFromParcel. The boolean is stored as 1 or
     * 0.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.apply {
            writeParcelable(video, flags)
            writeInt(if (openPipSettings) 1 else 0)
        }
    }

    class Creator : Parcelable.Creator<PipConfig> {
        /**
         * Throws if the parcel holds a null Uri.
         */
        override fun createFromParcel(input: Parcel): PipConfig = PipConfig(
            video = input.readParcelable(PipConfig::class.java.classLoader)!!,
            openPipSettings = input.readInt() != 0
        )

        override fun newArray(size: Int): Array<PipConfig?> = arrayOfNulls(size)
    }

    companion object {
        /**
         * Exposes CREATOR as a static field, which Android's Parcelable lookup requires.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<PipConfig> = Creator()
    }
}
