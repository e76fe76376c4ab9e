/*
 * Holds the appearance settings of an interaction on a video: a background type and three colour
 * ints. It implements Parcelable by hand, so it can pass through a Parcel.
 */
package com.fenriro.sdk.veui.ui.interaction

import android.os.Parcel
import android.os.Parcelable

data class InteractionOnVideoAppearanceParams(
    val bgType: Background,
    val hintTextColor: Int,
    val textColor: Int,
    val answerBgColor: Int
) :
    Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The write order is the background, then the hint, text and answer colours. createFromParcel
     * must read the values back in this same order.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeParcelable(bgType, flags)
        parcel.writeInt(hintTextColor)
        parcel.writeInt(textColor)
        parcel.writeInt(answerBgColor)
    }

    override fun toString(): String {
        return "InteractionOnVideoAppearanceParams(bgType=$bgType, hintTextColor=$hintTextColor, textColor=$textColor, answerBgColor=$answerBgColor)"
    }

    companion object CREATOR : Parcelable.Creator<InteractionOnVideoAppearanceParams> {
        override fun createFromParcel(parcel: Parcel): InteractionOnVideoAppearanceParams {
            // Throws if the stored background reads back as null. The background is loaded with
            // this class's class loader.
            return InteractionOnVideoAppearanceParams(
                parcel.readParcelable(InteractionOnVideoAppearanceParams::class.java.classLoader)!!,
                parcel.readInt(),
                parcel.readInt(),
                parcel.readInt()
            )
        }

        override fun newArray(size: Int): Array<InteractionOnVideoAppearanceParams?> {
            return arrayOfNulls(size)
        }
    }
}
