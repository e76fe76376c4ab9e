/*
 * Describes how the area around a video is filled, either blurred by a percentage or plain black,
 * as Parcelable variants.
 */
package com.fenriro.sdk.ve.data

import android.os.Parcel
import android.os.Parcelable

sealed class VideoBackgroundType : Parcelable {
    data class Blur(val percent: Float) : VideoBackgroundType() {

        override fun describeContents(): Int = 0

        override fun writeToParcel(out: Parcel, flags: Int) {
            // Only the percent is written, and the creator reads it back in the same order to
            // rebuild an equal Blur.
            out.writeFloat(percent)
        }

        companion object CREATOR : Parcelable.Creator<Blur> {
            override fun createFromParcel(parcel: Parcel): Blur {
                return Blur(parcel.readFloat())
            }

            override fun newArray(size: Int): Array<Blur?> = arrayOfNulls(size)
        }
    }

    object Black : VideoBackgroundType() {

        @JvmField
        val CREATOR: Parcelable.Creator<Black> = Creator()

        override fun describeContents(): Int = 0

        override fun writeToParcel(out: Parcel, flags: Int) {
            out.writeInt(1)
        }

        class Creator : Parcelable.Creator<Black> {
            /**
             * Discards the placeholder int and returns the singleton, so Black stays a single
             * instance after unparcelling.
             */
            override fun createFromParcel(parcel: Parcel): Black {
                parcel.readInt()
                return Black
            }

            override fun newArray(size: Int): Array<Black?> = arrayOfNulls(size)
        }
    }
}
